package coldfusion.server;

/**
 * The document (PDF generation) service.
 */
public interface DocumentService {

    /**
     * Main registers coldfusion.document.DocumentServiceImpl as this service.
     */
    void addServiceManager(String name, String hostname, int port, int weight, boolean isHttps);

    ConfigMap getAllServiceManagers();

    Object getAssemblerFontSet();

    void waitForFontInitialization();

    int getPresentationExpiryTime();
}
