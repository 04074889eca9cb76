package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys are case-insensitive: entries are held in {@link #map} under
 * {@link Key} objects; the Key overloads skip the conversion.
 */
public class CaseInsensitiveMap implements Map, Serializable {

    /** The entries, keyed by Key. */
    protected Map<Key, Object> map;

    /**
     * Not serialized, so null after deserialization.
     */
    protected transient MemoryTrackerProxy mtProxy;

    public CaseInsensitiveMap() {
        map = new HashMap<Key, Object>();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        // Non-Key keys go through toString, so get(5) finds the entry "5". A null key throws
        // NullPointerException.
        return map.containsKey(FastHashtable.toKey(key));
    }

    public boolean containsValue(Object value) {
        // Values are compared as given; only keys ignore case.
        return map.containsValue(value);
    }

    public Object get(Object key) {
        return map.get(FastHashtable.toKey(key));
    }

    public Object get(Key key) {
        return map.get(key);
    }

    /**
     * The Object overloads reach the entries directly, not through the Key overloads that a
     * subclass may change.
     */
    public Object put(Object key, Object value) {
        return map.put(FastHashtable.toKey(key), value);
    }

    /** An existing entry keeps the spelling its key was first given with. */
    public Object put(Key key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(FastHashtable.toKey(key));
    }

    public Object remove(Key key) {
        return map.remove(key);
    }

    public void putAll(Map m) {
        for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            // Each entry goes through put(Object, Object), so String keys are converted and Keys
            // kept.
            put(e.getKey(), e.getValue());
        }
    }

    public void clear() {
        map.clear();
    }

    public Set keySet() {
        // Gives the keys as Strings; removing through the view removes the entry.
        return FastHashtable.stringKeySet(map);
    }

    public Collection values() {
        return map.values();
    }

    public Set entrySet() {
        return FastHashtable.stringEntrySet(map);
    }
}
