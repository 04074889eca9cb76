package coldfusion.document;

/**
 * Reaches the OpenOffice instance that converts office documents.
 */
public class OpenOfficeUNOHelper {

    public static boolean isOOAvailable() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void shutdownOffice() {
        throw new UnsupportedOperationException("not written yet");
    }
}
