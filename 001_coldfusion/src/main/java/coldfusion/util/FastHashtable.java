package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys are case-insensitive: entries are held in {@link #map} under
 * {@link Key} objects, and keySet() and entrySet() give the keys back as Strings.
 */
public class FastHashtable implements Map, Cloneable, Serializable {

    /** The entries, keyed by Key. */
    protected Map map;

    protected transient MemoryTrackerProxy mtProxy;

    public FastHashtable() {
    }

    public FastHashtable(int capacity) {
    }

    public int size() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean containsKey(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object get(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object remove(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void putAll(Map m) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clear() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set keySet() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Collection values() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set entrySet() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The values, Hashtable style. */
    public Enumeration elements() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The keys as Strings, Hashtable style. */
    public Enumeration keys() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Deep copy; refCache maps each map already copied to its copy, so a cycle is copied once.
     */
    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
        throw new UnsupportedOperationException("not written yet");
    }
}
