package coldfusion.server;

import java.io.File;
import java.util.Map;

/**
 * Base of the server's services: life cycle, watched config files and their serialized form.
 */
public abstract class ServiceBase implements ConfigMapListener {

    /** Resource bundle describing the config maps; built lazily by getResourceBundle(). */
    protected Map rb;

    public ServiceBase() {
    }

    public void start() throws ServiceException {
        load();
    }

    public void stop() throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load() throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void store() throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setWatchFile(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setEnableWatch(boolean enable) {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getLastModified() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getResourceBundle() {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void initMap(ConfigMap map, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void serialize(Object config, File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected Object deserialize(File file) throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void debug(String message) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void warning(String message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void mapModified() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void mapModified(ConfigMap map, Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void mapModified(ConfigMap map, Object key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
