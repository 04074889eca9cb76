package coldfusion.server;

/**
 * Told when a ConfigMap it listens to changes.
 */
public interface ConfigMapListener {

    /**
     * Called with no key when the map changed as a whole, as by setChanged.
     */
    void mapModified();

    /**
     * Called when the key is removed.
     */
    void mapModified(ConfigMap map, Object key);

    void mapModified(ConfigMap map, Object key, Object value);
}
