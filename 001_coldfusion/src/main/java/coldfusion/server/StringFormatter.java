package coldfusion.server;

/**
 * String formatting for the HTML, XML, JavaScript and script-conversion functions.
 */
public class StringFormatter {

    public static String paragraphFormat(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String htmlCodeFormat(String html, double version) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String htmlEditFormat(String html, double version) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String xmlFormat(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String xmlFormat(String s, boolean escapeNewSet) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String jsStringFormat(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String scriptFormat(Object obj, String varName, boolean wddxFormat, boolean asFormat) {
        throw new UnsupportedOperationException("not written yet");
    }
}
