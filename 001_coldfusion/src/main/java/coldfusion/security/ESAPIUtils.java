package coldfusion.security;

import coldfusion.runtime.NeoException;

/**
 * The encoding, decoding and HTML-sanitising functions.
 */
public class ESAPIUtils {

    /** A value could not be encoded. */
    public static class EncodingUtilException extends NeoException {

        public EncodingUtilException() {
        }

        public EncodingUtilException(Throwable cause) {
            super(cause);
        }
    }

    public static void loadESAPIUtils() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForHTML(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForHTMLAttribute(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForCSS(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForJavaScript(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForURL(String input, boolean strict) throws EncodingUtilException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForXML(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForXMLAttribute(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForXPath(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForDN(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encodeForLDAP(String input, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String decodeForHTML(String input) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String decodeFromURL(String input) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String canonicalize(String input, boolean restrictMultiple, boolean restrictMixed, boolean throwOnError) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isSafeHTML(String input, String policyFile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getSafeHTML(String input, String policyFile, boolean throwOnError) {
        throw new UnsupportedOperationException("not written yet");
    }
}
