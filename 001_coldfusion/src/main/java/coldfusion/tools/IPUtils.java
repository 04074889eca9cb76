package coldfusion.tools;

/**
 * Local-address tests.
 */
public class IPUtils {

    /** True for the unbound address (0.0.0.0 or ::). */
    public static boolean isUnboundedAddress(String address) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLocalHost(String address) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** An address of this machine other than loopback. */
    public static String getValidLocalAddress() {
        throw new UnsupportedOperationException("not written yet");
    }
}
