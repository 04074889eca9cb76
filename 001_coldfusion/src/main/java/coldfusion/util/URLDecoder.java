package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * URL decoding as the CFML functions do it.
 */
public class URLDecoder {

    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        throw new UnsupportedOperationException("not written yet");
    }
}
