package coldfusion.runtime;

/**
 * The string functions of CFML: positions count from 1.
 */
public class StringFunc {

    public static String Cjustify(String str, int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Ljustify(String str, int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Rjustify(String str, int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int compare(String s1, String s2, boolean ignoreCase) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int Find(String sub, String str, int start) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int FindNoCase(String sub, String str, int start) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int FindOneOf(String set, String str, int start) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String GetToken(String str, int index, String delimiters) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Insert(String sub, String str, int pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Left(String str, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Right(String str, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Mid(String str, int start, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String LTrim(String str) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String RTrim(String str) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String RemoveChars(String str, int start, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String RepeatString(String str, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Replace(String str, String sub1, String sub2, String scope, boolean caseSensitive) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String ReplaceList(String str, String lstFind, String lstReplace, String findDelimiters, String replaceDelimiters, boolean includeEmptyFields) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String Wrap(String str, int wrapAtColumn, boolean strip) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String SpanExcluding(String str, String set) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String SpanIncluding(String str, String set) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object REFind(String pattern, String strToSearch, int start, boolean returnSubExpr, boolean caseSensitive) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String REReplace(String str, String pattern, String newstr, String scope, boolean caseSensitive) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Array REMatch2(String strToSearch, String pattern, boolean caseSensitive) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String REEscape(String pattern) {
        throw new UnsupportedOperationException("not written yet");
    }
}
