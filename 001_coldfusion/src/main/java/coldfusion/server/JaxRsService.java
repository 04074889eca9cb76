package coldfusion.server;

/**
 * The REST (JAX-RS) application service.
 */
public interface JaxRsService {

    void unregisterApplication(String dirPath);

    /**
     * Publishes or republishes a folder's REST components; unregisterApplication takes them out
     * again.
     */
    void updateApplication(String dirPath, String name, String serviceMapping, boolean isNew, boolean isDefault, boolean fromFunction, String host);
}
