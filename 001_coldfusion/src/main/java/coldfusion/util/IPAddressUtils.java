package coldfusion.util;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * IP address tests.
 */
public class IPAddressUtils {

    /**
     * A local host name that cannot be resolved gives the loopback address instead of failing.
     */
    public static String getLocalHostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /** Whether this machine has an IPv6 address on one of its network interfaces. */
    public static boolean isIPV6() {
        // Any IPv6 address counts, including the loopback ::1, so a machine whose only IPv6
        // address is loopback answers true.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet6Address) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /** Whether the host has an IPv6 address; false for a host that cannot be resolved. */
    public static boolean isIPV6(String hostname) {
        try {
            for (InetAddress a : InetAddress.getAllByName(hostname)) {
                if (a instanceof Inet6Address) {
                    return true;
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /** Whether the host is this machine: a loopback address or one of its interfaces' addresses. */
    public static boolean isLocalHost(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
