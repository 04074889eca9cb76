package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys are case-insensitive: entries are held in {@link #map} under
 * {@link Key} objects; the Key overloads skip the conversion.
 */
public class CaseInsensitiveMap implements Map, Serializable {

    /** The entries, keyed by Key. */
    protected Map<Key, Object> map;

    protected transient MemoryTrackerProxy mtProxy;

    public CaseInsensitiveMap() {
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

    public Object get(Key key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object put(Key key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object remove(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object remove(Key key) {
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
}
