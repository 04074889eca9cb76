package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding as the CFML functions and cfhttp do it.
 */
public class URLEncoder {

    public static String encode(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encode(String s, boolean flag) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String encode(String s, String charset, boolean flag) throws UnsupportedEncodingException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Encodes the query string of a URL, leaving the rest as it is. */
    public static String encodeURLQueryString(String url) {
        throw new UnsupportedOperationException("not written yet");
    }
}
