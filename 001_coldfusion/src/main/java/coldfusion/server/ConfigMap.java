package coldfusion.server;

import coldfusion.runtime.ObjectDuplicator;
import coldfusion.util.FastHashtable;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A service's settings map; it tells its listener when it changes.
 */
public class ConfigMap extends FastHashtable {

    /** The service this map belongs to and the name its resource bundle gives the map. */
    private transient ServiceBase service;
    /**
     * These fields are transient, so a deserialized map or a duplicate has no service, name or
     * listener until init and setConfigMapListener are called.
     */
    private transient String name;

    private transient ConfigMapListener listener;
    private transient boolean changed;

    public ConfigMap() {
    }

    public ConfigMap(ServiceBase service, String name) {
        init(service, name);
    }

    /** Binds the map to its service; the listener is set apart, by setConfigMapListener. */
    public void init(ServiceBase service, String name) {
        this.service = service;
        this.name = name;
    }

    public void setConfigMapListener(ConfigMapListener listener) {
        this.listener = listener;
    }

    /**
     * A put that leaves the key's value as it was (the same or an equal value) is no change and
     * tells nobody.
     */
    public Object put(Object key, Object value) {
        Object old = super.put(key, value);
        // Values are compared with equals. A key that was absent or null counts as changed only
        // when the new value is not null.
        if (old == null ? value != null : !old.equals(value)) {
            // The changed flag is set even when no one is listening.
            changed = true;
            if (listener != null) {
                listener.mapModified(this, key, value);
            }
        }
        return old;
    }

    /** Removing a key that is not there is no change. */
    public Object remove(Object key) {
        Object old = super.remove(key);
        if (old != null) {
            changed = true;
            if (listener != null) {
                listener.mapModified(this, key);
            }
        }
        return old;
    }

    /** Marks the map changed and tells the listener, e.g. after changes made before it listened. */
    public void setChanged() {
        changed = true;
        if (listener != null) {
            listener.mapModified();
        }
    }

    public void setUnchanged() {
        changed = false;
    }

    /** Equal to a map with the same entries, so that put() of an equal map is no change. */
    public boolean equals(Object o) {
        // Any Map with the same entries is equal, plain maps included. The size check is only a
        // cheap shortcut.
        return o == this || o instanceof Map && ((Map) o).size() == size() && entrySet().equals(((Map) o).entrySet());
    }

    /**
     * Built on the entry set, like equals, so equal maps hash alike.
     */
    public int hashCode() {
        return entrySet().hashCode();
    }

    /** A deep copy that nobody listens to. */
    public Map duplicate() throws IllegalAccessException {
        return duplicate(new IdentityHashMap());
    }

    /** Deep copy as a ConfigMap, so that the ConfigMaps held in it stay ConfigMaps too. */
    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
        ConfigMap result = new ConfigMap();
        if (refCache == null) {
            refCache = new IdentityHashMap();
        }
        // The copy is registered before its entries are copied. A map that holds itself, directly
        // or deeper, then maps to this copy instead of recursing forever.
        refCache.put(this, result);
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            // Entries are written to the inner map directly, bypassing put, so the copy starts
            // unchanged.
            result.map.put(entry.getKey(), ObjectDuplicator.duplicate(entry.getValue(), refCache));
        }
        return result;
    }

    /** The map itself when it is a ConfigMap, else a ConfigMap holding its entries. */
    public static ConfigMap toConfigMap(Object map) {
        if (map == null || map instanceof ConfigMap) {
            return (ConfigMap) map;
        }
        // The new map has no service, name or listener.
        ConfigMap config = new ConfigMap();
        config.putAll((Map) map);
        return config;
    }
}
