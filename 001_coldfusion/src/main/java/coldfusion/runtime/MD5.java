package coldfusion.runtime;

/**
 * MD5 helpers.
 */
public class MD5 {

    /** The bytes as a string of hexadecimal digits. */
    public static String stringify(byte[] bytes) {
        throw new UnsupportedOperationException("not written yet");
    }
}
