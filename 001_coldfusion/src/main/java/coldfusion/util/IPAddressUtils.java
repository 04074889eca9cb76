package coldfusion.util;

/**
 * IP address tests.
 */
public class IPAddressUtils {

    public static String getLocalHostIP() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isIPV6() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isIPV6(String hostname) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLocalHost(String host) {
        throw new UnsupportedOperationException("not written yet");
    }
}
