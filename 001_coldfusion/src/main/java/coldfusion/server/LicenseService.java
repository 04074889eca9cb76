package coldfusion.server;

/**
 * Tells what the installed licence covers.
 */
public interface LicenseService {

    /**
     * Main registers LicenseServiceImpl without starting or stopping it.
     */
    boolean isJadoZoomLoaded();

    boolean isStandard();
}
