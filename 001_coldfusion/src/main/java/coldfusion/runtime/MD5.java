package coldfusion.runtime;

/**
 * MD5 helpers.
 */
public class MD5 {

    /** The bytes as a string of hexadecimal digits, two (lower-case) a byte. */
    public static String stringify(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops sign extension. For example, byte -1 (0xFF) gives
            // "ff", and 10 gives "0a".
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
