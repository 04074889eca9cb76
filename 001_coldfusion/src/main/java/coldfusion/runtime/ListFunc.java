/*
 * Static helpers that treat a string as a list of fields split by delimiter characters, with
 * positions counted from 1. Most methods have two parsing modes picked by includeEmptyFields. When
 * it is false, StringTokenizer splits on every character of the delimiter string and drops empty
 * fields. When it is true, escapeDelim builds a regex alternation of those characters and
 * String.split with limit -1 keeps empty fields, trailing ones included. A position outside
 * 1..field count throws InvalidListIndexException. ListFilter, ListEach, ListMap and ListReduce
 * read fields through getList and call a UDF on the page from FusionContext.getCurrent(),
 * rethrowing callback failures inside RuntimeWrapper.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RuntimeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ListFunc {
    /**
     * Delimiter used by the two-argument ListChangeDelims.
     */
    public static final String defaultDelim = ",";

    /**
     * Thrown by ListFilter when the callback returns null or a value that Cast._boolean rejects.
     */
    public static class InvalidReturnTypeForListFilterException extends
            ApplicationException {
    }

    /**
     * An empty delimiter returns s unchanged and drops val, and an empty s returns val with no
     * delimiter. A longer delimiter contributes only its first character, so ListAppend("a,b",
     * "c", ";,") gives "a,b;c".
     */
    public static String ListAppend(String s, String val, String delim) {
        int delimLen = delim.length();
        if (delimLen == 0)
            return s;

        if (s.length() == 0)
            return val;

        if (delimLen > 1)
            return s + delim.charAt(0) + val;

        return s + delim + val;
    }

    public static String ListChangeDelims(String s, String newd) {
        return ListChangeDelims(s, newd, defaultDelim, false);
    }

    /**
     * Example: "a,,b" with newd "-" gives "a-b" when empty fields are dropped and "a--b" when they
     * are kept.
     */
    public static String ListChangeDelims(String s, String newd, String oldd,
            boolean includeEmptyFields) {
        StringBuffer strbuf = new StringBuffer(s.length());
        if (!includeEmptyFields) {
            // Each character of oldd separates fields, and runs of them collapse, so empty fields
            // disappear from the output.
            StringTokenizer t = new StringTokenizer(s, oldd);
            int i = 0;

            while (t.hasMoreTokens()) {
                if (i != 0)
                    strbuf.append(newd);

                strbuf.append(t.nextToken());
                i++;
            }
        } else {
            // After escaping, a delimiter such as ",;" becomes the regex ",|;". The -1 limit keeps
            // trailing empties, so "a,b," yields ["a","b",""] and the output ends with newd.
            oldd = escapeDelim(oldd, false);
            String[] tokens = s.split(oldd, -1);

            for (int i = 0; i < tokens.length; i++) {
                if (i != 0)
                    strbuf.append(newd);

                strbuf.append(tokens[i]);
            }
        }
        return strbuf.toString();
    }

    /**
     * Returns the 1-based index of the first field that contains subs anywhere inside it, or 0. An
     * empty subs returns 0 before any scan. Example: "apple,banana" with subs "nan" gives 2.
     */
    public static int ListContains(String s, String subs, String d,
            boolean includeEmptyFields) {
        if (subs.length() == 0)
            return 0;

        int idx = 0;

        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, d);

            while (t.hasMoreTokens()) {
                String token = t.nextToken();

                if (token.indexOf(subs) != -1)
                    return idx + 1;

                idx++;
            }
        } else {
            d = escapeDelim(d, false);
            String[] tokens = s.split(d, -1);
            for (int i = 0; i < tokens.length; i++) {
                if ((tokens[i] != null) && (tokens[i].indexOf(subs) != -1))
                    return idx + 1;

                idx++;
            }
        }
        return 0;
    }

    /**
     * The delimiter is uppercased as well, as in ListFindNoCase.
     */
    public static int ListContainsNoCase(String s, String subs, String d,
            boolean includeEmptyFields) {
        // Because s and d are both uppercased, a letter used as a delimiter separates fields in
        // either case.
        return ListContains(s.toUpperCase(), subs.toUpperCase(), d.toUpperCase(),
                includeEmptyFields);
    }

    /**
     * Removes the field at pos and keeps the other fields and delimiters as written. Examples with
     * ",": "a,b,c" gives "a,c" for pos 2, "b,c" for pos 1 and "a,b" for pos 3.
     */
    public static String ListDeleteAt(String s, int pos, String d,
            boolean includeEmptyFields) {
        StringBuffer str = new StringBuffer(s.length());
        if (!includeEmptyFields) {
            // t returns delimiter characters as separate tokens so they can be copied through,
            // while t2 only counts the real fields for the range check.
            StringTokenizer t = new StringTokenizer(s, d, true);
            StringTokenizer t2 = new StringTokenizer(s, d);
            int trueCount = 0;
            int trueLen = t2.countTokens();
            boolean lastKilled = false;
            // Deleting the last field needs its own rule: otherwise the delimiter before it would
            // remain as a trailing delimiter.
            boolean endStrip = pos == trueLen;

            // With an empty or delimiter-only s the count is 0, so every pos throws.
            if ((pos > t2.countTokens()) || (pos < 1)) {
                throw new InvalidListIndexException("ListDeleteAt", pos,
                        t2.countTokens());
            }

            while (t.hasMoreTokens()) {
                String thing = t.nextToken();

                // isValidToken tells field text apart from a single returned delimiter character.
                if (isValidToken(thing, d))
                    if (++trueCount != pos) {
                        str.append(thing);
                        lastKilled = false;
                    } else {
                        lastKilled = true;
                    }
                else if (!lastKilled) {
                    if (!endStrip)
                        str.append(thing);
                    else
                        // we always want to append thing (the delimiter)
                        // UNLESS it is the delimiter preceding the deleted
                        // element
                        // else just append if it is anywhere BUT FINAL SPOT
                        // otherwise we won't put a trailing delim in
                    if ((trueCount < pos - 1) && (endStrip))
                        str.append(thing);
                }
            }
        } else {
            // Fields are rejoined with d exactly as given. With d ",;", the list "a,b;c" and pos
            // 2, the result is "a,;c".
            String newD = escapeDelim(d, false);
            String[] tokens = s.split(newD, -1);

            if ((pos > tokens.length) || (pos < 1)) {
                throw new InvalidListIndexException("ListDeleteAt", pos,
                        tokens.length);
            }

            boolean isFirst = true;
            for (int i = 0; i < tokens.length; i++) {
                if (i != pos - 1) {
                    if (isFirst)
                        isFirst = false;
                    else {
                        str.append(d);
                    }
                    str.append(tokens[i]);
                }
            }
        }
        return str.toString();
    }

    /**
     * Returns the 1-based index of the first field that equals val exactly, case-sensitive, or 0
     * if none does.
     */
    public static int ListFind(String s, String val, String d,
            boolean includeEmptyFields) {
        int idx = 0;
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, d);

            while (t.hasMoreTokens()) {
                if (t.nextToken().equals(val))
                    return idx + 1;

                idx++;
            }
        } else {
            d = escapeDelim(d, false);
            String[] tokens = s.split(d, -1);
            for (int i = 0; i < tokens.length; i++) {
                // Only in this mode can an empty val match: "a,,b" with val "" gives 2. Tokenizer
                // fields are never empty.
                if ((tokens[i] != null) && (tokens[i].equals(val))) {
                    return idx + 1;
                }
                idx++;
            }
        }
        return 0;
    }
    
    /**
     * Keeps the first occurrence of each field in its original order, always in tokenizer mode, so
     * empty fields vanish. The map serves only as a seen-set whose values are "".
     * CaseInsensitiveMap replaces HashMap when caseInsensitive is true. Example: "a,b,a" gives
     * "a,b".
     */
    public static String ListRemoveDuplicates(String s, String d, boolean caseInsensitive) {
    	StringBuilder sb = new StringBuilder();
    	Map map = (Map) (caseInsensitive ? new CaseInsensitiveMap() : new HashMap());        	        	
    	StringTokenizer t = new StringTokenizer(s, d);
    	boolean first = true;
    	while (t.hasMoreTokens()) {
    		String token = t.nextToken();    		
    		if (map.get(token) == null) {
    			if (first)
    				first = false;
    			else
    				sb.append(d);
    			sb.append(token);
    			map.put(token, "");
    		}
    	}
    	return sb.toString();    	
    }

    public static int ListFindNoCase(String s, String val, String d,
            boolean includeEmptyFields) {
        return ListFind(s.toUpperCase(), val.toUpperCase(), d.toUpperCase(),
                includeEmptyFields);
    }

    /**
     * Tokenizer mode returns the first non-empty field, or "" if there is none. With empty fields
     * kept, split with -1 always returns at least one element, so ",a" gives "".
     */
    public static String ListFirst(String s, String delim,
            boolean includeEmptyFields) {
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, delim);
            if (t.hasMoreTokens())
                return t.nextToken();
            else
                return "";
        }
        delim = escapeDelim(delim, false);
        String[] tokens = s.split(delim, -1);
        if (tokens[0] == null)
            return "";
        return tokens[0];
    }

    /**
     * Example: for "a,,b" position 2 gives "b" when empty fields are dropped and "" when they are
     * kept.
     */
    public static String ListGetAt(String s, int position, String delim,
            boolean includeEmptyFields) {
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, delim);
            int pos = position;
            int idx = 1;
            // countTokens does not advance t, so the loop below still starts at the first field.
            if ((pos > t.countTokens()) || (pos < 1)) {
                throw new InvalidListIndexException("ListGetAt", pos,
                        t.countTokens());
            }

            while (t.hasMoreTokens()) {
                if (idx == pos) {
                    return t.nextToken();
                } else {
                    t.nextToken(); // discard it.
                    idx++;
                }
            }
            return "";
        }
        delim = escapeDelim(delim, false);
        String[] tokens = s.split(delim, -1);
        if ((position > tokens.length) || (position < 1)) {
            throw new InvalidListIndexException("ListGetAt", position,
                    tokens.length);
        }
        return tokens[position - 1];
    }

    /**
     * Inserts val before the field at pos, so pos must name an existing field and cannot point
     * past the end. Example: "a;b" with d ";", pos 2 and val "x" gives "a;x;b".
     */
    public static String ListInsertAt(String s, int pos, String val, String d,
            boolean includeEmptyFields) {
        StringBuffer buff = new StringBuffer();
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, d, true);
            StringTokenizer t2 = new StringTokenizer(s, d);
            // Only the first delimiter character goes between val and the field it precedes. d
            // must be non-empty, or substring throws.
            String realDelim = d.substring(0, 1);
            int trueCount = 0;

            if ((pos > t2.countTokens()) || (pos < 1)) {

                throw new InvalidListIndexException("ListInsertAt", pos,
                        t2.countTokens());
            }

            while (t.hasMoreTokens()) {
                String thing = t.nextToken();
                if (isValidToken(thing, d)) {
                    if (++trueCount == pos)
                        buff.append(val).append(realDelim);
                    buff.append(thing);
                } else
                    buff.append(thing);
            }
        } else {
            String newd = escapeDelim(d, false);
            String[] tokens = s.split(newd, -1);

            if ((pos > tokens.length) || (pos < 1)) {

                throw new InvalidListIndexException("ListInsertAt", pos,
                        tokens.length);
            }

            // Example with empty fields kept: "a,,b", pos 2 and "x" give "a,x,,b".
            for (int i = 0; i < tokens.length; i++) {
                if (i == pos - 1) {
                    buff.append(val);
                    buff.append(d);
                }

                buff.append(tokens[i]);
                // A delimiter is appended after every field but the last; a trailing delimiter in
                // s is already kept as the empty last field.
                if (i != tokens.length - 1)
                    buff.append(d);

            }
        }
        return buff.toString();
    }

    /**
     * Tokenizer mode overwrites str with each field and returns the last non-empty one. With empty
     * fields kept, "a,b," gives "".
     */
    public static String ListLast(String s, String delim,
            boolean includeEmptyFields) {
        if (!includeEmptyFields) {
            if (s.length() == 0)
                return s;
            StringTokenizer t = new StringTokenizer(s, delim);
            String str = "";
            while (t.hasMoreTokens()) {
                str = t.nextToken();
            }
            return str;
        }
        delim = escapeDelim(delim, false);
        String[] tokens = s.split(delim, -1);
        if (tokens[tokens.length - 1] == null)
            return "";
        return tokens[tokens.length - 1];
    }

    /**
     * Counts non-empty fields. Whitespace-only fields such as " " count.
     */
    public static int ListLen(String s, String delim) {
        StringTokenizer t = new StringTokenizer(s, delim);
        return t.countTokens();
    }

    /**
     * With multiCharDelim true, delim is matched as one literal sequence. With false, any one of
     * its characters splits. For example, "ab" becomes the regex "ab" or "a|b".
     */
    public static int ListLen(String s, String delim,
            boolean includeEmptyFields, boolean multiCharDelim) {
        int count = 0;
        delim = escapeDelim(delim, multiCharDelim);
        String[] tokens = s.split(delim, -1);
        for (int i = 0; i < tokens.length; i++) {
            // Fields that trim to empty are skipped, so "a, ,b" counts 2 here but 3 in the
            // two-argument ListLen.
            if (includeEmptyFields || !"".equals(tokens[i].trim()))
                count++;
        }

        return count;
    }

    /**
     * An empty delimiter returns val alone and drops s. Otherwise only the first delimiter
     * character is used, and it is omitted when s is empty.
     */
    public static String ListPrepend(String s, String val, String delim) {
        if (delim.length() == 0)
        {
            return val;
        }

        if (delim.length() > 1)
        {
            delim = delim.substring(0, 1);
        }

        if (s.length() == 0)
        {
            delim = "";
        }
        return val + delim + s;
    }

    /**
     * elements is compared case-insensitively: "char" quotes only non-numeric fields, "all" quotes
     * every field, and any other value throws.
     */
    public static String ListQualify(String list, String qual, String d,
            String elements, boolean includeEmptyField) {
        if (elements.equalsIgnoreCase("char")) {
            return ListQualifyStrings(list, qual, d, includeEmptyField);
        } else if (elements.equalsIgnoreCase("all")) {
            return ListQualifyAll(list, qual, d, includeEmptyField);
        } else {
            throw new ListQualifyElementsException(elements);
        }
    }

    /**
     * An empty qual returns list untouched, but d must still be non-empty because reald is taken
     * first. Example: ("a,b", "'", ",", false) gives "'a','b'". The 3/2 capacity is only an
     * initial size.
     */
    public static String ListQualifyAll(String list, String qual, String d,
            boolean includeEmptyField) {
        String reald = d.substring(0, 1);
        StringBuffer result = new StringBuffer((list.length() * 3) / 2);
        if (qual.length() == 0)
            return list;
        String token;
        if (!includeEmptyField) {
            StringTokenizer t = new StringTokenizer(list, d);

            boolean started = false;
            while (t.hasMoreTokens()) {
                token = t.nextToken();
                if (started)
                    result.append(reald);

                result.append(qual).append(token).append(qual);
                started = true;
            }
        } else {
            // In this mode only the first delimiter character splits, yet the fields are rejoined
            // with the full d.
            reald = escapeDelim(reald, false);
            String[] tokens = list.split(reald, -1);
            boolean started = false;
            for (int i = 0; i < tokens.length; i++) {
                if (started)
                    result.append(d);
                result.append(qual).append(tokens[i]).append(qual);
                started = true;
            }
        }
        return result.toString();
    }

    /**
     * A field counts as numeric when Double.parseDouble accepts it. Its NumberFormatException is
     * an IllegalArgumentException, so the catch selects quoting. An empty field fails to parse and
     * is quoted: "a,,1" with empty fields kept and qual "'" gives "'a','',1".
     */
    static String ListQualifyStrings(String list, String qual, String d,
            boolean includeEmptyField) {
        String reald = d.substring(0, 1);
        StringBuffer result = new StringBuffer((list.length() * 3) / 2);
        if (qual.length() == 0)
            return list;
        String token;
        if (!includeEmptyField) {
            StringTokenizer t = new StringTokenizer(list, d);
            while (t.hasMoreTokens()) {
                token = t.nextToken();
                // result.length() > 0 stands in for "not the first field" because every appended
                // field adds at least one character.
                if (result.length() > 0)
                    result.append(reald);

                // numeric tokens stay unqualified
                try {
                    Double.parseDouble(token);
                    result.append(token);
                } catch (IllegalArgumentException ex) {
                    result.append(qual).append(token).append(qual);
                }
            }
        } else {
            reald = escapeDelim(reald, false);
            String[] tokens = list.split(reald, -1);
            for (int i = 0; i < tokens.length; i++) {
                if (result.length() > 0)
                    result.append(d);

                try {
                    Double.parseDouble(tokens[i]);
                    result.append(tokens[i]);
                } catch (IllegalArgumentException ex) {
                    result.append(qual).append(tokens[i]).append(qual);
                }
            }
        }
        return result.toString();
    }

    /**
     * Returns the list after its first field, or "" when s has no delimiter character. In
     * tokenizer mode, leading delimiters and the run after the first field are skipped as well.
     * Example: ",,a,,b,c" gives "b,c", and "a," gives "".
     */
    public static String ListRest(String s, String delim,
            boolean includeEmptyFields) {
        if (scanToken(s, delim) == -1)
            return "";

        int start = 0;
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, delim, true);

            int counter = 0;
            start = 0;
            while (t.hasMoreTokens()) {
                String thing = t.nextToken();
                if (isValidToken(thing, delim))
                    counter++;

                // start sums the lengths of every token before the second field. In the example
                // above that is 5, the offset of "b".
                if (counter >= 2)
                    break;

                start += thing.length();

            }
        } else
            start = scanToken(s, delim) + 1;
        return s.substring(start);

    }

    /**
     * Returns the index of the first character of str found in delimiters, or -1. An empty
     * delimiters string matches nothing and so gives -1.
     */
    private static int scanToken(String str, String delimiters) {
        int index = -1;
        if (delimiters.length() != 1) { // any character of the set counts as a delimiter
            int maxPosition = str.length();
            for (int position = 0; position < maxPosition; position++) {
                char c = str.charAt(position);
                if (delimiters.indexOf(c) >= 0) {
                    index = position;
                    break;
                }
            }
        } else
            index = str.indexOf(delimiters);
        return index;
    }

    /**
     * Keeps the fields for which the callback returns a value Cast._boolean reads as true, joined
     * with the first delimiter character. The callback receives the field, its 1-based position in
     * getList's output, the list, the delimiter and the flag.
     */
    public static String ListFilter(String list, UDFMethod filterFunc,
            String delim, boolean includeEmptyFields) {

        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        StringBuilder result_list = new StringBuilder();
        List tokens = ListFunc.getList(list, delim, includeEmptyFields);
        boolean started = false;
        for (int i = 0; i < tokens.size(); i++) {
            String token = (String) tokens.get(i);

            // Whitespace-only fields are skipped without a callback when empty fields are
            // excluded, but the index i still counts them.
            if (!includeEmptyFields && "".equals(token.trim()))
                continue;

            Object retVal;
            try {
                Object[] args = { token, i + 1, list, delim, includeEmptyFields };
                retVal = CFPage._invokeUDF(filterFunc, filterFunc.getName(),
                        cfpage, args);

                // This exception is thrown inside the try, so it reaches the caller wrapped in
                // RuntimeWrapper by the Throwable catch below. The two conversion catches rethrow
                // directly.
                if (retVal == null) {
                    throw new InvalidReturnTypeForListFilterException();
                } else {
                    if (Cast._boolean(retVal)) {
                        if (started && !(token.equals(delim)))
                            result_list.append(delim.substring(0, 1));
                        result_list.append(token);
                        started = true;
                    }
                }
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForListFilterException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForListFilterException();
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
        return result_list.toString();
    }

    /**
     * StringTokenizer with returnDelims yields each delimiter as a single character. Only such a
     * one-character token found in delim is treated as a delimiter.
     */
    private static boolean isValidToken(String token, String delim) {
        return !((token.length() == 1) && (delim.indexOf(token) > -1));
    }

    /**
     * Replaces the field at position with val. Example: "a,,b,c" with position 2 and "x" gives
     * "a,,x,c".
     */
    public static String ListSetAt(String s, int position, String val,
            String d, boolean includeEmptyFields) {
        StringBuffer str = new StringBuffer(s.length() + val.length());
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, d);
            // t2 walks fields and delimiters in order, while t is never advanced, so
            // t.countTokens() stays the total field count below.
            StringTokenizer t2 = new StringTokenizer(s, d, true);
            int idx = 0;

            boolean analBehaviourOn = false; // for all the superfluous delims
            boolean isDelim = false;
            boolean didOneDelim = false;
            if ((position > t.countTokens()) || (position < 1)) {

                throw new InvalidListIndexException("ListSetAt", position,
                        t.countTokens());
            }

            while (t2.hasMoreTokens()) {
                isDelim = false;
                String thing = t2.nextToken();
                if (isValidToken(thing, d)) {
                    idx++;
                } else {
                    isDelim = true;
                }

                // After val is written, idx is bumped past position so later tokens cannot match
                // again.
                if (idx == position) {

                    str.append(val);
                    idx++;
                    analBehaviourOn = true;
                    // When the last field is replaced, the method returns at once, so trailing
                    // delimiters are dropped: "a,b,," with position 2 gives "a,x".
                    if (position == t.countTokens()) // this handles adding on to
                                                        // end of list properly
                    {
                        return str.toString();
                    }
                } else {
                    if (!isDelim) {
                        if (analBehaviourOn)
                            analBehaviourOn = false;
                    }

                    // While analBehaviourOn is set, the run of delimiters after the replaced field
                    // collapses to one character of d. For example, ",,a,,b" with position 1 gives
                    // ",,x,b".
                    if ((analBehaviourOn) && (isDelim)) {

                        if ((!didOneDelim)
                                && (!(position == t.countTokens()))) {
                            str.append(d.charAt(0));
                            didOneDelim = true;
                        }
                    } else if (!analBehaviourOn)
                        str.append(thing);
                }
            }
        } else {
            String newd = escapeDelim(d, false);
            String[] tokens = s.split(newd, -1);

            if ((position > tokens.length) || (position < 1)) {
                throw new InvalidListIndexException("ListSetAt", position,
                        tokens.length);
            }

            // The field at position-1 is swapped for val and the fields are rejoined with the full
            // d.
            for (int i = 0; i < tokens.length; i++) {
                if (i == position - 1)
                    str.append(val);
                else
                    str.append(tokens[i]);

                // This mirrors ListInsertAt: a trailing delimiter in s is kept as the empty last
                // field.
                if (i != tokens.length - 1)
                    str.append(d);

            }

        }
        return str.toString();
    }

    /**
     * The fields from getList are joined again after sorting, and a multi-character delimiter is
     * cut to its first character. The return value of Array.ArraySort is not used.
     */
    public static String ListSort(String list, String type, String order,
            String delimiter, boolean includeEmptyField,
            boolean localeSensitive) {
        List array = getList(list, delimiter, includeEmptyField);
        Array.ArraySort(array, type, order, localeSensitive);
        if (delimiter.length() > 1)
            delimiter = delimiter.substring(0, 1);
        return Array.ArrayToList(array, delimiter);
    }

    /**
     * Calls the callback once per field with the field, its 1-based index, the list, the delimiter
     * and the flag, and ignores its return. The first throwable stops the loop.
     */
    public static void ListEach(String list, UDFMethod closureFunc,
            String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);

        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        for (int i = 0; i < array.size(); ++i) {
            Object item = array.get(i);
            try {
                CFPage._invokeUDF(closureFunc, closureFunc.getName(), cfpage,
                        new Object[] { item, i + 1, list, delimiter,
                                includeEmptyField });
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
    }

    /**
     * Collects each callback result in order and joins them with the delimiter as given, which
     * ListSort would instead shorten to its first character.
     */
    public static String ListMap(String list, UDFMethod closureFunc,
            String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);

        FusionContext fusionContext = FusionContext.getCurrent();
        List result = new Array(1, array.size());

        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        for (int i = 0; i < array.size(); ++i) {
            Object item = array.get(i);
            try {
                Object[] args = { item, i + 1, list, delimiter,
                        includeEmptyField };
                Object retVal = CFPage._invokeUDF(closureFunc,
                        closureFunc.getName(), cfpage, args);

                result.add(retVal);

            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }

        return Array.ArrayToList(result, delimiter);
    }

    /**
     * The accumulator starts at initialValue and is replaced by each callback result. The callback
     * gets the accumulator, the field, its 1-based index, the list, the delimiter and the flag. An
     * empty list returns initialValue without any call.
     */
    public static Object ListReduce(String list, UDFMethod reduceFunc,
            Object initialValue, String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);

        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object result = initialValue;

        for (int i = 0; i < array.size(); ++i) {
            Object item = array.get(i);
            try {
                Object[] args = { result, item, i + 1, list, delimiter,
                        includeEmptyField };
                result = CFPage._invokeUDF(reduceFunc, reduceFunc.getName(),
                        cfpage, args);

            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }

        return result;
    }

    /**
     * Trims each non-empty field and joins the fields with the first delimiter character. A
     * whitespace-only field stays as an empty field: " a , ,b" with "," gives "a,,b".
     */
    public static String ListTrim(String s, String delim) {
        StringTokenizer tokenizer = new StringTokenizer(s, delim);
        StringBuffer buff = new StringBuffer(s.length());
        boolean start = false;
        char delimChar = delim.charAt(0);

        while (tokenizer.hasMoreTokens()) {

            if (start)
                buff.append(delimChar);

            buff.append(tokenizer.nextToken().trim());
            start = true;
        }
        return buff.toString();
    }

    /**
     * Empty fields are dropped, and each delimiter character splits on its own.
     */
    public static Array ListToArray(String s, String delim) {
        return ListToArray(s, delim, false);
    }

    public static Array ListToArray(String s, String delim,
            boolean includeEmptyFields) {
        return ListToArray(s, delim, includeEmptyFields, false);
    }

    /**
     * Unlike the four-argument ListLen, only exactly empty fields are dropped, so "a, ,b" yields 3
     * elements. An empty s yields no elements, or one "" when empty fields are kept.
     */
    public static Array ListToArray(String s, String delim,
            boolean includeEmptyFields, boolean multiCharDelim) {
        Array a = new Array(1);
        delim = escapeDelim(delim, multiCharDelim);
        String[] tokens = s.split(delim, -1);
        for (int i = 0; i < tokens.length; i++) {
            if (includeEmptyFields || !"".equals(tokens[i]))
                a.add(tokens[i]);
        }
        return a;
    }

    /**
     * Backslash-escapes regex metacharacters so that each delimiter character is literal. The
     * pieces are then chained as a literal sequence when multiCharDelim is true, or as a "|"
     * alternation otherwise. For example, ".," becomes "\.|," or "\.,".
     */
    static String escapeDelim(String delim, boolean multiCharDelim) {
        String escapedDelim = "";
        int size = delim.length();
        for (int i = 0; i < size; i++) {
            char delimChar = delim.charAt(i);
            String escapedChar = (isRegexChar(delimChar)) ? "\\" + delimChar
                    : String.valueOf(delimChar);
            if (i == 0) {
                escapedDelim = escapedChar;
            } else {
                if (multiCharDelim)
                    escapedDelim += escapedChar;
                else
                    escapedDelim += ("|" + escapedChar);
            }
        }

        return escapedDelim;
    }

    /**
     * Characters with special meaning in java.util.regex outside a character class.
     */
    private static boolean isRegexChar(char delimChar) {
        return (delimChar == '|' || delimChar == '$' || delimChar == '^'
                || delimChar == '+' || delimChar == '?' || delimChar == '{'
                || delimChar == '}' || delimChar == '*' || delimChar == '.'
                || delimChar == '[' || delimChar == ']' || delimChar == '('
                || delimChar == ')' || delimChar == '\\');
    }

    public static List getList(String s, String delim) {
        return getList(s, delim, false);
    }

    /**
     * Returns a fresh ArrayList of field strings in either parsing mode, used by the filter, each,
     * map, reduce and sort helpers.
     */
    public static List getList(String s, String delim,
            boolean includeEmptyFields) {
        List list = new ArrayList();

        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, delim);

            while (t.hasMoreTokens())
                list.add(t.nextToken());
        } else {
            delim = escapeDelim(delim, false);
            String[] tokens = s.split(delim, -1);
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i] != null) {
                    list.add(tokens[i]);
                } else {
                    list.add("");
                }
            }
        }
        return list;
    }

    /**
     * Counts fields that equal subs exactly, in tokenizer mode, so empty fields never count and an
     * empty subs returns 0. Example: "a,b,a" with "a" gives 2.
     */
    public static int ListValueCount(String s, String subs, String d) {
        if (subs.length() == 0)
            return 0;

        StringTokenizer t = new StringTokenizer(s, d);
        int count = 0;

        while (t.hasMoreTokens()) {
            String token = t.nextToken();

            if (token.equals(subs))
                count++;
        }

        return count;
    }

    /**
     * Uppercases all three arguments, so the comparison and any letter delimiter ignore case.
     */
    public static int ListValueCountNoCase(String s, String subs, String d) {
        return ListValueCount(s.toUpperCase(), subs.toUpperCase(), d.toUpperCase());
    }
}
