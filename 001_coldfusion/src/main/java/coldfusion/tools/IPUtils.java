package coldfusion.tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Local-address tests.
 */
public class IPUtils {

    /** True for the unbound address (0.0.0.0 or ::). */
    public static boolean isUnboundedAddress(String address) {
        try {
            // A literal address is parsed, and a name is looked up, which may block. A null or
            // empty address resolves to loopback, so it gives false here and true in isLocalHost.
            return InetAddress.getByName(address).isAnyLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** True for a loopback address, or a name that resolves to one; false for one that does not resolve. */
    public static boolean isLocalHost(String address) {
        try {
            return InetAddress.getByName(address).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** An address of this machine other than loopback (IPv4 first); null when it has none. */
    public static String getValidLocalAddress() {
        String other = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, and link-local addresses (169.254.x.x,
                // fe80::) below.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress()) {
                        continue;
                    }
                    // The first IPv4 address found wins at once. The first other address is kept
                    // as the fallback, in enumeration order.
                    if (a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                    if (other == null) {
                        other = a.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        // After a SocketException, whatever fallback was found before it is still returned.
        return other;
    }
}
