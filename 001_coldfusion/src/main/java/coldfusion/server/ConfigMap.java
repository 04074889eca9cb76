package coldfusion.server;

import coldfusion.util.FastHashtable;

import java.util.Map;

/**
 * A service's settings map; it tells its listener when it changes.
 */
public class ConfigMap extends FastHashtable {

    public ConfigMap() {
    }

    public ConfigMap(ServiceBase service, String name) {
        init(service, name);
    }

    public void init(ServiceBase service, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setConfigMapListener(ConfigMapListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setChanged() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setUnchanged() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map duplicate() throws IllegalAccessException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static ConfigMap toConfigMap(Object map) {
        throw new UnsupportedOperationException("not written yet");
    }
}
