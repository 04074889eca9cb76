package coldfusion.runtime;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.compiler.validation.IllegalFuncArgumentException;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.security.SecurityUtils;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.GenericTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

public abstract class CFPage extends CfJspPage {

    private static Map functionList;

    public static class InvalidRadixException extends ExpressionException {
        public String funcName;
        public int radix;

        InvalidRadixException(String funcName, int radix) {
            this.funcName = funcName;
            this.radix = radix;
        }
    }

    /**
        Exception thrown when a string is not a valid number in the given radix, like in InputBaseN
    */
    public static class InvalidBaseNumberException extends ExpressionException {
        public String funcName;
        public String argValue;
        public int radix;

        InvalidBaseNumberException(String argValue, int radix) {
            this.argValue = argValue;
            this.radix = radix;
        }
    }

    /**
        Exception thrown when an encoding is given for a value that is not binary, like in ToString
    */
    public static class InvalidEncodingUsageException extends ExpressionException {
        public String funcName;

        InvalidEncodingUsageException(String funcName) {
            this.funcName = funcName;
        }
    }

    /**
        Exception thrown when a variable name (as a string) doesn't compile as a valid variable like SetVariable
    */
    public static class InvalidVariableNameException extends ExpressionException {

        private static final long serialVersionUID = 1L;
        public String sVal;
        public String function;

        InvalidVariableNameException(String sVal, String function) {
            this.sVal = sVal;
            this.function = function;
        }
    }

    public static class InvalidWriteBodyUsageException extends ApplicationException {

        private static final long serialVersionUID = 1L;
    }

    public final String GetTempDirectory() {
        return coldfusion.util.Utils.getTempDir(pageContext);
    }

    public final String GetTempFile(String dir, String prefix) {
        return coldfusion.util.Utils.getTempFile(pageContext, dir, prefix);
    }

    public final String GetTemplatePath() {
        // The permission check must stay ahead of the path lookup.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.TEMPLATE_PATH);
        return GetBaseTemplatePath();
    }

    /**
        Returns a java string instead of CFAbstractValue so no casting is
        necessary.
     */
    public static String YesNoFormat(Object b) {
        // An empty string formats as "No" rather than being cast to boolean.
        if (Cast._String(b).length() == 0) {
            return "No";
        }

        return Cast._boolean(b) ? "Yes" : "No";
    }

    public final boolean DeleteClientVariable(String name) {
        return OtherFunc.DeleteClientVariable(pageContext, name);
    }

    public final String GetClientVariablesList() {
        return OtherFunc.GetClientVariablesList(pageContext);
    }

    public final String PreserveSingleQuotes(String str) {
        // The argument is the name of a variable, looked up through the page scopes. The returned
        // text is that variable's value.
        return _autoscalarize(pageContext.findAttribute(str)).toString();
    }

    public static String StripCr(String str) {
        if (str == null) {
            return str;
        }

        // Only carriage returns are removed; line feeds stay, so "a\r\nb" becomes "a\nb". A null
        // input is returned unchanged.
        return str.replaceAll("[\\r]", "");
    }

    public static String ParagraphFormat(String string) {
        return StringFormatter.paragraphFormat(string);
    }

    public final String URLEncodedFormat(String str) {
        // Uses the response charset, or the runtime default when the response has none.
        String enc = pageContext.getResponse().getCharacterEncoding();
        if (enc == null) {
            enc = RuntimeServiceImpl.getDefaultCharset();
        }
        return URLEncodedFormat(str, enc);
    }

    public static String URLEncodedFormat(String str, String charset) {
        try {
            return coldfusion.util.URLEncoder.encode(str, charset);
        } catch (IOException ex) {
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    public static String URLDecode(String str, String charset) {
        try {
            return coldfusion.util.URLDecoder.decode(str, charset);
        } catch (IOException ex) {
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    public String URLDecode(String urlEncodedString) {
        // Decodes with the request charset. An unknown charset surfaces as
        // InvalidCharacterEncodingException.
        return URLDecode(urlEncodedString, getRequestCharset());
    }

    public final String ValueList(String colName, String delimiter) {
        return OtherFunc.ValueList(pageContext, colName, delimiter, "");
    }

    public final String ValueList(String colName) {
        return ValueList(colName, ",");
    }

    public final String QuotedValueList(String colName, String delimiter) {
        // Same as ValueList, but each value is wrapped in single quotes.
        return OtherFunc.ValueList(pageContext, colName, delimiter, "\'");
    }

    public final String QuotedValueList(String colName) {
        return QuotedValueList(colName, ",");
    }

    public boolean ParameterExists(String varName) {
        return IsDefined(varName);
    }

    public static boolean IsStruct(Object variable) {
        return Struct.IsStruct(variable);
    }

    public static boolean StructAppend(Map m, Map n) {
        return StructAppend(m, n, true);
    }

    public static boolean StructAppend(Map m, Map n, boolean overWriteFlag) {
        return Struct.StructAppend(m, n, overWriteFlag);
    }

    public final boolean StructClear(Map m) {
        return Struct.StructClear(m);
    }

    public final Map StructCopy(Map struct) throws Throwable {
        // XML node maps are rejected before Struct is called. StructFindKey, StructFindValue and
        // StructSort do the same.
        if (struct instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructCopy");
        }

        return Struct.StructCopy(struct);
    }

    public final int StructCount(Map m) {
        return Struct.StructCount(m);
    }

    public final boolean StructDelete(Map s, String key) {
        return StructDelete(s, key, false);
    }

    public final boolean StructDelete(Map s, String key, boolean indicateEx) {
        return Struct.StructDelete(s, key, indicateEx);
    }

    private boolean IsConvertableToMap(Object obj) {
        try {
            Object temp = Cast._Map(obj);
            // A null result, or any exception from the cast, counts as not convertible.
            if (temp == null)
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
        Possible expressions can be
        a) structureName[2].x["3"]    --> parse name to check variable name
        b) structureName.x[2].y["3"]       "            "         "        "
        c) structureName["2"].x[3].y       "            "         "        "
        d) structureName.2.x[3].y   bad case handled correctly     
    */
    public final Object StructGet(String path) {
        // An empty or null path fails at once. Every path below needs at least one identifier, and
        // the lexer is never fed an empty string.
        if (path == null || path.length() == 0)
            throw new InvalidPathException("StructGet", path);
        // fast path for quick things
        if (ExprClassLoader.isIdentifierExpr(path)) {
            try {
                return _get(path);
            } catch (Exception e) {
                // Ok path does not exist so we will try to add it.
                if (path.indexOf('.') == -1) {
                    Object result = new Struct();
                    _set(path, result);
                    return result;
                }
            }
        }

        // token kinds: 130 identifier, 128 integer, 106 '.', 107 '[', 108 ']', 0 end of input
        UndottedCFMLLexer lex = new UndottedCFMLLexer(path);

        Token currentToken = lex.getNextToken();
        // The path must start with a variable name. A path such as "2.x" or "[1]" is rejected
        // before any variable is touched.
        if (currentToken.kind != 130) {
            throw new ArgumentMismatchException("StructGet", "variable name",
                    currentToken.image + " " + currentToken.kind);
        }

        String varName = currentToken.image;

        currentToken = lex.getNextToken();
        Object currentContainer;
        // A following '.' or end of input needs a map. A missing variable, or one that cannot be
        // cast to a map, is replaced by a new struct, so an existing simple value is overwritten.
        if ((currentToken.kind == 106
                || currentToken.kind == 0)
                && (!IsDefined(varName)
                        || !IsConvertableToMap(_get(varName)))) {
            currentContainer = new Struct();
            _set(varName, currentContainer);
        } else if (currentToken.kind == 107
                && (!IsDefined(varName)
                        || !IsArray(_get(varName)))) {
            currentContainer = new Vector();
            _set(varName, currentContainer);
        } else {
            currentContainer = _get(varName);
        }

        // Each pass consumes one ".key" or "[n]" step and leaves currentContainer on the value
        // that step names. The value returned is whatever the last step reached.
        while (currentToken.kind != 0) {
            if (currentToken.kind == 106) {
                Map s = Cast._Map(currentContainer);

                Token structKey = lex.getNextToken();
                //check for identifier since parsed as double/integer, that is, "2.x" singular numbers OK
                if (structKey.kind != 130) {
                    throw new ArgumentMismatchException("StructGet",
                            "structure key", structKey.image);
                }

                currentToken = lex.getNextToken();
                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    // Intermediate keys are created or overwritten to match the next step: a
                    // struct before '.' or the end, an array before '['.
                    if (!s.containsKey(structKey.image)
                            || !IsConvertableToMap(s.get(structKey.image))) {
                        s.put(structKey.image, new Struct());
                    }
                } else if (currentToken.kind == 107) {
                    if (!s.containsKey(structKey.image)
                            || !IsArray(s.get(structKey.image))) {
                        s.put(structKey.image, new Array());
                    }
                } else {
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }

                currentContainer = s.get(structKey.image);
            } else if (currentToken.kind == 107) {
                Array a = Cast._Array(currentContainer);

                Token indexToken = lex.getNextToken();
                currentToken = lex.getNextToken();
                // The closing bracket is checked before the index kind, so "a[x" reports the
                // missing ']' rather than the bad index.
                if (currentToken.kind != 108) {
                    throw new ArgumentMismatchException("StructGet", "']'",
                            currentToken.image);
                }

                if (indexToken.kind != 128) {
                    throw new ArgumentMismatchException("StructGet", "integer",
                            indexToken.image);
                }

                // Path indexes are 1-based, so "a[3]" addresses slot 2. An array of size 1 is
                // grown to size 3 by setSize, and the new slots hold null.
                int index = Integer.parseInt(indexToken.image) - 1;
                if (a.size() < index + 1) {
                    a.setSize(index + 1);
                }

                currentToken = lex.getNextToken();

                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    // Null slots left by the growth above, and slots holding the wrong kind, are
                    // filled with a new struct or array, as for keys.
                    if (a.elementAt(index) == null
                            || !IsStruct(a.elementAt(index))) {
                        a.set(index, new Struct());
                    }
                } else if (currentToken.kind == 107) {
                    if (a.elementAt(index) == null
                            || !IsArray(a.elementAt(index))) {
                        a.set(index, new Array());
                    }
                } else {
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }

                currentContainer = a.elementAt(index);
            } else {
                throw new ArgumentMismatchException("StructGet", "'.' or '['",
                        currentToken.image);
            }
        }

        return currentContainer;
    }

    public final void StructEach(Map s, UDFMethod function) {
        Struct.StructEach(s, function);
    }

    public final Object StructFind(Map s, String key) {
        return Struct.StructFind(s, key);
    }

    public final Array StructFindKey(Map s, String key) {
        return StructFindKey(s, key, "ONE");
    }

    public final Array StructFindKey(Map s, String key, String scope) {
        if (s instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructFindKey");
        }

        return Struct.StructFindKey(s, key, scope);
    }

    public final Array StructFindValue(Map s, String val) {
        return StructFindValue(s, val, "ONE");
    }

    public final Array StructFindValue(Map s, String val, String scope) {
        if (s instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructFindValue");
        }

        return Struct.StructFindValue(s, val, scope);
    }

    public final boolean StructInsert(Map s, String key, Object value) {
        return StructInsert(s, key, value, false);
    }

    public final boolean StructInsert(Map s, String key, Object value,
            boolean allowOverwrite) {
        return Struct.StructInsert(s, key, value, allowOverwrite);
    }

    public final boolean StructIsEmpty(Map s) {
        return Struct.StructIsEmpty(s);
    }

    public final Array StructKeyArray(Map struct) {
        return Struct.StructKeyArray(struct);
    }

    public final boolean StructKeyExists(Map struct, String key) {
        return Struct.StructKeyExists(struct, key);
    }

    public final String StructKeyList(Map struct) {
        return Struct.StructKeyList(struct);
    }

    public final String StructKeyList(Map struct, String delimiter) {
        return Struct.StructKeyList(struct, delimiter);
    }

    public static FastHashtable StructNew() {
        return Struct.StructNew();
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder,
            String path) {
        // Defaults: path "", not locale-sensitive; with fewer arguments, order "asc" and type
        // "text".
        return StructSort(struct, sortType, sortOrder, path, false);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder,
            String path, boolean localeSensitive) {
        if (struct instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructSort");
        }

        return Struct.StructSort(struct, sortType, sortOrder, path,
                localeSensitive);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder) {
        return StructSort(struct, sortType, sortOrder, "");
    }

    public final Array StructSort(Map struct, String sortType) {
        return StructSort(struct, sortType, "asc");
    }

    public final Array StructSort(Map struct) {
        return StructSort(struct, "text");
    }

    public final boolean StructUpdate(Map struct, String key, Object value) {
        return Struct.StructUpdate(struct, key, value);
    }

    public final long GetTickCount() {
        return System.currentTimeMillis();
    }

    private static DecimalFormat decimalFormatter;

    /**
     * Rounds half away from zero to two places, but only when the text has exactly three digits
     * after the point: nPrec is the fraction length minus one. Example: "2.125" gives 212.5, plus
     * 0.5 is 213, so the result is 2.13. Other lengths, or text starting with '.', pass through
     * unchanged and are left to decimalFormatter.
     */
    private double roundoff(double num, String number) {
        if (number.indexOf(".") > 0) {
            String preCnt = number.substring(number.indexOf("."),
                    number.length());
            int nPrec = preCnt.length() - 2;
            if (nPrec == 2) {
                double dPow10 = Math.pow(10, nPrec);
                num = (num >= 0 ? Math.floor((dPow10 * num) + 0.5)
                        : -Math.ceil((dPow10 * num) - 0.5)) / dPow10;
            }
        }

        return num;
    }

    public final String DollarFormat(String number) {
        if (number == null || number.length() == 0) {
            return "$0.00";
        }
        StringBuffer ret = new StringBuffer();
        try {
            double num = Double.parseDouble(number);
            boolean neg = false;
            if (num < 0) {
                neg = true;
                // The leading '-' is removed from the text as well, so roundoff counts fraction
                // digits on the unsigned form. Negative amounts are shown in parentheses, not with
                // a minus sign.
                number = number.substring(1, number.length());
                num = -num;
            }
            if (neg) {
                ret.append('(');
            }
            ret.append('$');
            // DecimalFormat instances are not thread-safe, and this one is static and shared by
            // all pages, so every use is locked on it.
            synchronized (decimalFormatter) {
                ret.append(decimalFormatter.format(roundoff(num, number)));
            }
            if (neg) {
                ret.append(')');
            }
        } catch (NumberFormatException e) {
            // Parsing fails before the sign is stripped, so the message carries the caller's
            // original text.
            throw new InvalidFunctionArgException("DollarFormat", 1, number,
                    RB.getString(CFPage.class, "CFPage.Number"));
        }
        return ret.toString();
    }

    public final String DecimalFormat(Object value) {
        double number = formattableDouble(value);
        synchronized (decimalFormatter) {
            // Rounds to two places with Math.round, which rounds halves toward positive infinity.
            // 2.125 becomes 2.13, but -2.125 becomes -2.12.
            return (decimalFormatter.format(Math.round(number * 100) / 100.0));
        }
    }

    public static String FormatBaseN(int number, int radix) {
        // Long.toString accepts radixes 2 to 36 only, so anything outside that range is rejected
        // up front.
        if (radix < 2 || radix > 36) {
            throw new InvalidRadixException("FormatBaseN", radix);
            // Hex and binary use unsigned value.
        } else {
            try {
                // Radix 2 and 16 print the 32-bit two's-complement form: -1 in radix 16 gives
                // "ffffffff". Other radixes keep the sign: -1 in radix 10 gives "-1".
                if ((radix == 2) || (radix == 16)) {
                    return Long.toString(unsignedInt(number), radix);
                } else // other radixes use the signed value
                {
                    return Long.toString(number, radix);
                }
            } catch (NumberFormatException ex) {
                throw new IllegalFuncArgumentException("FormatBaseN",
                        Integer.toString(number), 1, int.class);
            }
        }
    }

    /**
     * A null string throws NullPointerException, because the catch below handles only
     * NumberFormatException.
     */
    public static int InputBaseN(String string, int radix) {
        try {
            // Only a lowercase "0x" prefix is removed, whatever the radix.
            if (string.startsWith("0x")) {
                string = string.substring(2, string.length());
            }
            // 32 characters is the most a 32-bit value needs, in binary. Shorter text can still
            // exceed 32 bits in a larger radix; intValue then keeps only the low 32 bits, so hex
            // "100000000" returns 0.
            if (string.length() > 32) {
                throw new InvalidBaseNumberException(string, radix);
            }
            /* Parse as a long so the full unsigned 32-bit range is accepted;
            intValue() then wraps it to a signed int.
            */
            Long lng = new Long(Long.parseLong(string, radix));
            return lng.intValue();
        } catch (NumberFormatException ne) {
            throw new InvalidBaseNumberException(string, radix);
        }
    }

    // Treats the argument as unsigned
    protected static long unsignedInt(int arg) {
        // Masks to the low 32 bits as a positive long: -1 becomes 4294967295.
        return arg & 0x0FFFFFFFFL;
    }

    public final String ToString(Object any_value) {
        // Binary values are decoded with the response charset. Anything else goes through the
        // normal string cast.
        if (any_value instanceof byte[]) {
            String responseEncoding = pageContext.getResponse()
                    .getCharacterEncoding();
            try {
                return new String((byte[]) any_value, responseEncoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(responseEncoding);
            }
        }
        return Cast._String(any_value);
    }

    /**
        Overloaded version for handling an encoding
    */
    public final String ToString(Object any_value, String encoding) {
        // An explicit encoding is accepted only for binary values. Every other type throws, even
        // when it could be cast to a string.
        if (any_value instanceof byte[]) {
            try {
                return new String((byte[]) any_value, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(encoding);
            }
        }

        // an encoding is only valid for binary values
        throw new InvalidEncodingUsageException("toString");
    }

    /**
     * Any Java-side call of toString() on a page throws. That includes string concatenation with
     * the page object and logging it, so do not rely on it.
     */
    public final String toString() {
        throw new InvalidFunctionNoArgException("toString");
    }

    public final String CreateUUID() {
        return coldfusion.util.UUIDUtils.createUUID(true);
    }

    public static String HTMLCodeFormat(String html, double version) {
        return StringFormatter.htmlCodeFormat(html, version);
    }

    public static String HTMLCodeFormat(String html) {
        return HTMLCodeFormat(html, 2.0);
    }

    public static String HTMLEditFormat(String html, double version) {
        return StringFormatter.htmlEditFormat(html, version);
    }

    public static String HTMLEditFormat(String html) {
        return HTMLEditFormat(html, 2.0);
    }

    /**
        Returns struct of all functions, keyed by function name. Methods starting with
        _ or a lowercase letter are excluded
    */
    public final Map GetFunctionList() {
        // The cache is static, so every page shares it. Its contents come from the runtime class
        // of whichever page builds it first.
        if (functionList == null) {
            // create only when requested
            functionList = StructNew();
            Method[] methods = getClass().getMethods();

            for (int i = 0; i < methods.length; i++) {
                // filter out _ and lowercase methods
                String name = methods[i].getName();
                char c = name.charAt(0);
                // Names must not start with '_' or a lowercase letter. This also drops the public
                // methods inherited from Object, such as equals and getClass.
                if (c != '_' && c == Character.toUpperCase(c)) {
                    functionList.put(name, "");
                }
            }
            //add custom function
            functionList.put("WriteDump", "");
            functionList.put("WriteLog", "");
            functionList.put("Trace", "");
            functionList.put("Location", "");
            functionList.put("Throw", "");
            functionList.put("IsNull", "");
        }

        return functionList;
    }

    /**
        Since we use out rather than cfout, we have to handle case where we are inside cfoutput.
    */
    public final boolean WriteOutput(String string) throws java.io.IOException {
        //If the parent is an output tag, we must disable the expansion in there.
        JspWriter outWriter = pageContext.getOut();
        // The cfoutput(true) and cfoutput(false) calls must bracket the print, so the writer goes
        // back to its normal mode afterwards.
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(true);
        }

        outWriter.print(string);

        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(false);
        }

        return true;
    }

    public final boolean WriteBody(String string) throws Exception {
        //If the parent is an output tag, we must disable the expansion in there.
        GenericTag parentTag = pageContext.getParentTag();
        // WriteBody is allowed only when the enclosing tag is a BodyTag. Anywhere else it throws
        // instead of writing.
        if (!(parentTag instanceof BodyTag)) {
            throw new InvalidWriteBodyUsageException();
        } else {
            JspWriter outWriter = pageContext.getOut();
            if (outWriter instanceof CFOutput) {
                ((CFOutput) outWriter).cfoutput(true);
            }

            outWriter.print(string);

            if (outWriter instanceof CFOutput) {
                ((CFOutput) outWriter).cfoutput(false);
            }

            return true;
        }
    }

    public static String XMLFormat(String string) {
        return StringFormatter.xmlFormat(string);
    }

    public static String XMLFormat(String string, boolean escapeNewSet) {
        return StringFormatter.xmlFormat(string, escapeNewSet);
    }

    public static String JSStringFormat(String string) {
        return StringFormatter.jsStringFormat(string);
    }

    /**
     * English day and month names are used regardless of the page locale. The instance is shared
     * and not thread-safe, hence the locks around each format call.
     */
    private static SimpleDateFormat httpDateFormatter = new SimpleDateFormat(
            "EE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);

    public final String GetHttpTimeString(Object date) {
        String retString = "";
        if (date instanceof Date) {
            synchronized (httpDateFormatter) {
                retString = httpDateFormatter.format((Date) date);
            }
        } else if (date instanceof String) {
            synchronized (httpDateFormatter) {
                retString = httpDateFormatter.format(ParseDateTime((String) date));
            }
        } else {
            Date d = Cast._Date(date);
            synchronized (httpDateFormatter) {
                retString = httpDateFormatter.format(d);
            }
        }

        return retString;
    }

    public final String GetHttpTimeString() {
        return GetHttpTimeString(new OleDateTime(new Date()));
    }

    public static String Hash(Object string, String algorithm, String encoding,
            int numIterations) throws IOException {
        // The monitor start and end events bracket the hash call.
        RequestMonitorEventProcessor.onFunctionStart("Hash");
        String output = SecurityUtils.hash(string, algorithm, encoding, "",
                numIterations);
        RequestMonitorEventProcessor.onFunctionEnd("Hash");
        return output;
    }

    public static String Hash(Object string, String algorithm, String encoding)
            throws IOException {
        RequestMonitorEventProcessor.onFunctionStart("Hash");
        String output = SecurityUtils.hash(string, algorithm, encoding, "");
        RequestMonitorEventProcessor.onFunctionEnd("Hash");
        return output;
    }

    public static String Hash(Object string, String algorithm)
            throws IOException {
        // When no encoding is given, the runtime default charset is used. When no algorithm is
        // given either, "CFMX_COMPAT" is used.
        return Hash(string, algorithm, RuntimeServiceImpl.getDefaultCharset());
    }

    public static String Hash(Object string) throws IOException {
        return Hash(string, "CFMX_COMPAT");
    }

    public static String HMac(Object message, Object key) throws IOException {
        // A missing algorithm or encoding is passed on as null and resolved by SecurityUtils.hmac.
        return HMac(message, key, null);
    }

    public static String HMac(Object message, Object key, String algorithm)
            throws IOException {
        return HMac(message, key, algorithm, null);
    }

    public static String HMac(Object message, Object key, String algorithm,
            String encoding) throws IOException {
        RequestMonitorEventProcessor.onFunctionStart("HMac");
        String output = SecurityUtils.hmac(message, key, algorithm, encoding);
        RequestMonitorEventProcessor.onFunctionEnd("HMac");
        return output;
    }

    public final Object SetVariable(String name, Object value) {
        // The converted value is what gets stored and what is returned.
        value = _arrayAssign(value);

        try {
            ExprClassLoader.set(name, value, this);
        } catch (coldfusion.compiler.ParseException ex) { // if name doesn't compile for set statement
            throw new InvalidVariableNameException(name, "SetVariable");
        }

        return value;
    }

    private static CFLocaleMgr cfLocaleMgr;

    public final String GetLocale() {

        Locale locale = GetLocaleObj();
        CFLocale cflocale = null;
        try {
            // A failed lookup is ignored, and a null result from either path falls back to the
            // default CF locale.
            cflocale = cfLocaleMgr.getCFLocale(locale);
        } catch (CFLocaleMgrException cf) {
        }
        if (cflocale == null)
            cflocale = cfLocaleMgr.getDefaultCFLocale();
        return cflocale.GetCFLocaleString();
    }

    public final String GetLocaleDisplayName() {
        Locale current = GetLocaleObj();

        // The display name is written in the locale's own language.
        return current.getDisplayName(current);
    }

    public final String GetLocaleDisplayName(String locale) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        // The named locale is described in the current page locale's language.
        return cflocale.GetJavaLocaleObj().getDisplayName(GetLocaleObj());
    }
}
