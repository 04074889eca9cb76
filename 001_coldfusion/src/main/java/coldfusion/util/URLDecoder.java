package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * URL decoding as the CFML functions do it.
 */
public class URLDecoder {

    /** '+' and %20 both become a space; the %-escapes are bytes of charset. */
    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        // A malformed escape such as "%G1" throws IllegalArgumentException.
        return java.net.URLDecoder.decode(s, charset);
    }
}
