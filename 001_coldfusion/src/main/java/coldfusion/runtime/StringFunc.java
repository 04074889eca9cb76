package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Util;

/**
 * The string functions of CFML: positions count from 1.
 */
public class StringFunc {

    /** A regular expression that does not compile. */
    public static class MalformedRegexException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public String pattern;

        public MalformedRegexException(String pattern, Throwable cause) {
            super(cause);
            this.pattern = pattern;
            this.msg = "Malformed regular expression \"" + pattern + "\": " + cause.getMessage();
        }
    }

    private static final String POSITIVE = "a positive integer";
    private static final String NON_NEGATIVE = "a non-negative integer";
    /**
     * Each of these characters gets a backslash in REEscape: "a.b" becomes "a\.b".
     */
    private static final String METACHARS = "\\^$.|?*+()[]{}";

    private static void check(boolean ok, String function, int argNumber, Object value, String expected) {
        if (!ok)
            throw new InvalidFunctionArgException(function, argNumber, value, expected);
    }

    private static String spaces(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++)
            sb.append(' ');
        return sb.toString();
    }

    public static String Cjustify(String str, int len) {
        check(len > 0, "CJustify", 2, len, POSITIVE);
        int pad = len - str.length();
        // A string as long as len or longer is returned whole, never cut.
        if (pad <= 0)
            return str;
        // An odd pad puts the extra space on the right: "ab" with len 5 gives " ab  ".
        return spaces(pad / 2) + str + spaces(pad - pad / 2);
    }

    public static String Ljustify(String str, int len) {
        check(len > 0, "LJustify", 2, len, POSITIVE);
        int pad = len - str.length();
        return pad <= 0 ? str : str + spaces(pad);
    }

    public static String Rjustify(String str, int len) {
        check(len > 0, "RJustify", 2, len, POSITIVE);
        int pad = len - str.length();
        return pad <= 0 ? str : spaces(pad) + str;
    }

    public static int compare(String s1, String s2, boolean ignoreCase) {
        int c = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        // Normalises compareTo's difference to -1, 0 or 1.
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }

    private static int find(String function, String sub, String str, int start, boolean ignoreCase) {
        check(start > 0, function, 3, start, POSITIVE);
        // An empty substring is never found: 0.
        if (sub.length() == 0)
            return 0;
        // A start past the end gives 0 rather than an error.
        for (int i = start - 1; i + sub.length() <= str.length(); i++) {
            if (str.regionMatches(ignoreCase, i, sub, 0, sub.length()))
                return i + 1;
        }
        return 0;
    }

    public static int Find(String sub, String str, int start) {
        return find("Find", sub, str, start, false);
    }

    public static int FindNoCase(String sub, String str, int start) {
        return find("FindNoCase", sub, str, start, true);
    }

    public static int FindOneOf(String set, String str, int start) {
        check(start > 0, "FindOneOf", 3, start, POSITIVE);
        // An empty set never matches; a start past the end gives 0.
        for (int i = start - 1; i < str.length(); i++) {
            if (set.indexOf(str.charAt(i)) >= 0)
                return i + 1;
        }
        return 0;
    }

    public static String GetToken(String str, int index, String delimiters) {
        check(index > 0, "GetToken", 2, index, POSITIVE);
        int count = 0;
        int i = 0;
        int n = str.length();
        // Runs of delimiters count as one and leading ones are skipped: "a,,b" with "," has token
        // 2 = "b"; an index past the last token gives "".
        while (i < n) {
            while (i < n && delimiters.indexOf(str.charAt(i)) >= 0)
                i++;
            if (i == n)
                break;
            int begin = i;
            while (i < n && delimiters.indexOf(str.charAt(i)) < 0)
                i++;
            if (++count == index)
                return str.substring(begin, i);
        }
        return "";
    }

    public static String Insert(String sub, String str, int pos) {
        // Position 0 inserts in front; position length appends.
        check(pos >= 0 && pos <= str.length(), "Insert", 3, pos, "between 0 and the length of the string");
        return str.substring(0, pos) + sub + str.substring(pos);
    }

    public static String Left(String str, int count) {
        check(count > 0, "Left", 2, count, POSITIVE);
        return count >= str.length() ? str : str.substring(0, count);
    }

    public static String Right(String str, int count) {
        check(count > 0, "Right", 2, count, POSITIVE);
        return count >= str.length() ? str : str.substring(str.length() - count);
    }

    public static String Mid(String str, int start, int count) {
        check(start > 0, "Mid", 2, start, POSITIVE);
        check(count >= 0, "Mid", 3, count, NON_NEGATIVE);
        if (start > str.length())
            return "";
        // Long arithmetic keeps start - 1 + count from overflowing int, e.g. count =
        // Integer.MAX_VALUE.
        return str.substring(start - 1, (int) Math.min((long) start - 1 + count, str.length()));
    }

    public static String LTrim(String str) {
        int i = 0;
        // Every character up to ' ' counts, so control characters are trimmed too.
        while (i < str.length() && str.charAt(i) <= ' ')
            i++;
        return str.substring(i);
    }

    public static String RTrim(String str) {
        int i = str.length();
        while (i > 0 && str.charAt(i - 1) <= ' ')
            i--;
        return str.substring(0, i);
    }

    public static String RemoveChars(String str, int start, int count) {
        check(start > 0, "RemoveChars", 2, start, POSITIVE);
        check(count >= 0, "RemoveChars", 3, count, NON_NEGATIVE);
        if (start > str.length())
            return str;
        int end = (int) Math.min((long) start - 1 + count, str.length());
        return str.substring(0, start - 1) + str.substring(end);
    }

    public static String RepeatString(String str, int count) {
        check(count >= 0, "RepeatString", 2, count, NON_NEGATIVE);
        StringBuilder sb = new StringBuilder(str.length() * count);
        for (int i = 0; i < count; i++)
            sb.append(str);
        return sb.toString();
    }

    /** True for scope ALL, false for ONE; any other word is an argument error of the function. */
    private static boolean all(String scope, String function) {
        if (scope.equalsIgnoreCase("ALL"))
            return true;
        // Checked only after the ALL test, so scope "all" in any case never fails.
        check(scope.equalsIgnoreCase("ONE"), function, 4, scope, "ONE or ALL");
        return false;
    }

    public static String Replace(String str, String sub1, String sub2, String scope, boolean caseSensitive) {
        String function = caseSensitive ? "Replace" : "ReplaceNoCase";
        boolean all = all(scope, function);
        check(sub1.length() > 0, function, 2, sub1, "a non-empty string");
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int at;
        // find is 1-based, hence from + 1; the search resumes after the replaced text, so sub2 is
        // never rescanned and matches don't overlap: "aaa" with "aa" to "b" gives "ba".
        while ((at = find(function, sub1, str, from + 1, !caseSensitive)) > 0) {
            sb.append(str, from, at - 1).append(sub2);
            from = at - 1 + sub1.length();
            if (!all)
                break;
        }
        return sb.append(str.substring(from)).toString();
    }

    /**
     * Each delimiter character ends a field; "a,,b" gives [a, "", b] with includeEmptyFields and
     * [a, b] without, and "a," gives [a, ""] with it.
     */
    private static List split(String list, String delimiters, boolean includeEmptyFields) {
        List items = new ArrayList();
        StringBuilder item = new StringBuilder();
        for (int i = 0; i <= list.length(); i++) {
            if (i == list.length() || delimiters.indexOf(list.charAt(i)) >= 0) {
                if (item.length() > 0 || includeEmptyFields)
                    items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(list.charAt(i));
            }
        }
        return items;
    }

    public static String ReplaceList(String str, String lstFind, String lstReplace, String findDelimiters, String replaceDelimiters, boolean includeEmptyFields) {
        List finds = split(lstFind, findDelimiters, includeEmptyFields);
        List replaces = split(lstReplace, replaceDelimiters, includeEmptyFields);
        for (int i = 0; i < finds.size(); i++) {
            String find = (String) finds.get(i);
            // Empty entries are skipped because Replace rejects an empty search string.
            if (find.length() == 0)
                continue;
            // Finds without a matching replacement are removed; replacements apply in turn and
            // case-sensitively, so a later find also sees earlier results.
            str = Replace(str, find, i < replaces.size() ? (String) replaces.get(i) : "", "ALL", true);
        }
        return str;
    }

    public static String Wrap(String str, int wrapAtColumn, boolean strip) {
        check(wrapAtColumn > 0, "Wrap", 2, wrapAtColumn, POSITIVE);
        // Output lines end with the platform separator while input accepts \r\n, \r and \n.
        String nl = System.getProperty("line.separator");
        if (strip)
            str = str.replaceAll("\r\n|\r|\n", " ");
        // Limit -1 keeps trailing empty lines.
        String[] lines = str.split("\r\n|\r|\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int l = 0; l < lines.length; l++) {
            if (l > 0)
                sb.append(nl);
            String line = lines[l];
            while (line.length() > wrapAtColumn) {
                int cut = wrapAtColumn;
                // Looks back from the column for whitespace; charAt(cut) is in range because the
                // line is longer than wrapAtColumn.
                while (cut > 0 && !Character.isWhitespace(line.charAt(cut)))
                    cut--;
                // No whitespace after position 0: the line is cut hard at the column.
                if (cut == 0) {
                    sb.append(line, 0, wrapAtColumn).append(nl);
                    line = line.substring(wrapAtColumn);
                } else {
                    // The whitespace at the break is dropped from both sides.
                    sb.append(RTrim(line.substring(0, cut))).append(nl);
                    line = LTrim(line.substring(cut));
                }
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public static String SpanExcluding(String str, String set) {
        int i = 0;
        while (i < str.length() && set.indexOf(str.charAt(i)) < 0)
            i++;
        return str.substring(0, i);
    }

    public static String SpanIncluding(String str, String set) {
        int i = 0;
        while (i < str.length() && set.indexOf(str.charAt(i)) >= 0)
            i++;
        return str.substring(0, i);
    }

    private static Pattern compile(String pattern, boolean caseSensitive) {
        try {
            return new Perl5Compiler().compile(pattern,
                    caseSensitive ? Perl5Compiler.DEFAULT_MASK : Perl5Compiler.CASE_INSENSITIVE_MASK);
        } catch (MalformedPatternException e) {
            throw new MalformedRegexException(pattern, e);
        }
    }

    public static Object REFind(String pattern, String strToSearch, int start, boolean returnSubExpr, boolean caseSensitive) {
        check(start > 0, caseSensitive ? "REFind" : "REFindNoCase", 3, start, POSITIVE);
        Pattern p = compile(pattern, caseSensitive);
        Perl5Matcher matcher = new Perl5Matcher();
        MatchResult result = null;
        // Start length + 1 is still searched so an empty match at the end can be found; beyond
        // that there is no match.
        if (start <= strToSearch.length() + 1) {
            PatternMatcherInput input = new PatternMatcherInput(strToSearch);
            input.setCurrentOffset(start - 1);
            if (matcher.contains(input, p))
                result = matcher.getMatch();
        }
        if (!returnSubExpr)
            return Integer.valueOf(result == null ? 0 : result.beginOffset(0) + 1);
        Array pos = new Array();
        Array len = new Array();
        Array match = new Array();
        if (result == null) {
            pos.add(Integer.valueOf(0));
            len.add(Integer.valueOf(0));
            match.add("");
        } else {
            // Group 0 is the whole match, then each subexpression; one that took no part gets pos
            // 0, len 0 and "".
            for (int g = 0; g < result.groups(); g++) {
                String group = result.group(g);
                pos.add(Integer.valueOf(group == null ? 0 : result.beginOffset(g) + 1));
                len.add(Integer.valueOf(group == null ? 0 : group.length()));
                match.add(group == null ? "" : group);
            }
        }
        Struct s = new Struct();
        s.put("pos", pos);
        s.put("len", len);
        s.put("match", match);
        return s;
    }

    /**
     * The replacement's back references \1..\9 become the matcher's $1..$9; \\ stays a backslash.
     */
    private static String substitution(String newstr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < newstr.length(); i++) {
            char c = newstr.charAt(i);
            char next = i + 1 < newstr.length() ? newstr.charAt(i + 1) : 0;
            // Only one digit is read: "\1" becomes "$1".
            if (c == '\\' && next >= '0' && next <= '9') {
                sb.append('$').append(next);
                i++;
            } else if (c == '$') {
                // A literal $ is escaped so it cannot read as a group reference.
                sb.append("\\$");
            } else {
                sb.append(c);
                // Any other escaped character keeps its backslash and is copied with it; a
                // trailing backslash stays alone.
                if (c == '\\' && next != 0) {
                    sb.append(next);
                    i++;
                }
            }
        }
        return sb.toString();
    }

    public static String REReplace(String str, String pattern, String newstr, String scope, boolean caseSensitive) {
        boolean all = all(scope, caseSensitive ? "REReplace" : "REReplaceNoCase");
        Pattern p = compile(pattern, caseSensitive);
        return Util.substitute(new Perl5Matcher(), p, new Perl5Substitution(substitution(newstr)), str,
                all ? Util.SUBSTITUTE_ALL : 1);
    }

    public static Array REMatch2(String strToSearch, String pattern, boolean caseSensitive) {
        Pattern p = compile(pattern, caseSensitive);
        Perl5Matcher matcher = new Perl5Matcher();
        PatternMatcherInput input = new PatternMatcherInput(strToSearch);
        Array matches = new Array();
        // The input's offset moves past each match, so the loop goes on from where the last match
        // ended.
        while (matcher.contains(input, p))
            matches.add(matcher.getMatch().group(0));
        return matches;
    }

    public static String REEscape(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (METACHARS.indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
