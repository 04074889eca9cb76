package coldfusion.util;

/**
 * Makes unique ids.
 */
public class UUIDUtils {

    public static String createUUID(boolean cfFormat) {
        throw new UnsupportedOperationException("not written yet");
    }
}
