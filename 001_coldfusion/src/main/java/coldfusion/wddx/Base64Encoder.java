package coldfusion.wddx;

/**
 * Base64 encoding of binary data.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] decode(String encoded) {
        throw new UnsupportedOperationException("not written yet");
    }
}
