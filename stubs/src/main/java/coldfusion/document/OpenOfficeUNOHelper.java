// Stand-in for the OpenOffice UNO bridge (reached only on 32-bit Windows), which can't be had: no
// office instance is reachable through it, so there is never one to shut down.
package coldfusion.document;

/**
 * Reaches the OpenOffice instance that converts office documents.
 */
public class OpenOfficeUNOHelper {

    public static boolean isOOAvailable() {
        return false;
    }

    public static void shutdownOffice() {
    }
}
