package coldfusion.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding as the CFML functions and cfhttp do it.
 */
public class URLEncoder {

    /**
     * '%' is kept so that escapes already in the query are not encoded twice. A space and '#' are
     * encoded.
     */
    private static final String QUERY_KEPT = "=&%+/:?@!$'()*,;~-._";

    public static String encode(String s) {
        return encode(s, false);
    }

    /** With flag set a space becomes '+', as in a form-encoded query; else it becomes %20. */
    public static String encode(String s, boolean flag) {
        try {
            return encode(s, "UTF-8", flag);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        return encode(s, charset, false);
    }

    public static String encode(String s, String charset, boolean flag) throws UnsupportedEncodingException {
        String encoded = java.net.URLEncoder.encode(s, charset);
        // java.net.URLEncoder has already turned a literal '+' into %2B, so only spaces become
        // %20.
        return flag ? encoded : encoded.replace("+", "%20");
    }

    /** Encodes the query string of a URL, leaving the rest as it is. */
    public static String encodeURLQueryString(String url) {
        int q = url.indexOf('?');
        if (q < 0)
            return url;
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        String query = url.substring(q + 1);
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // The c < 128 test is needed because isLetterOrDigit also accepts letters and digits
            // of other scripts, which must be encoded.
            if (c < 128 && (Character.isLetterOrDigit(c) || QUERY_KEPT.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                // A surrogate pair is encoded as one character, giving its four UTF-8 bytes.
                // Masking with 0xF undoes the sign of high bytes: 'é' gives %C3%A9.
                int end = Character.isHighSurrogate(c) && i + 1 < query.length() ? i + 2 : i + 1;
                for (byte b : query.substring(i, end).getBytes(StandardCharsets.UTF_8))
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                i = end - 1;
            }
        }
        return sb.toString();
    }
}
