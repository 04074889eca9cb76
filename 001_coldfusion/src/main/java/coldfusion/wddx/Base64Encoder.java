package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 encoding of binary data.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Line breaks and other white space are skipped; anything else not Base64 is an IllegalArgumentException. */
    public static byte[] decode(String encoded) {
        // The basic decoder rejects line breaks, so MIME-wrapped input would fail without removing
        // the white space first.
        return Base64.getDecoder().decode(encoded.replaceAll("\\s", ""));
    }
}
