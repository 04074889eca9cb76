package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import coldfusion.runtime.ObjectDuplicator;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys are case-insensitive: entries are held in {@link #map} under
 * {@link Key} objects, and keySet() and entrySet() give the keys back as Strings.
 */
public class FastHashtable implements Map, Cloneable, Serializable {

    /** The entries, keyed by Key. */
    protected Map map;

    /**
     * Not serialized, so null after deserialization.
     */
    protected transient MemoryTrackerProxy mtProxy;

    public FastHashtable() {
        map = new HashMap();
    }

    public FastHashtable(int capacity) {
        map = new HashMap(capacity);
    }

    /** The Key for a Key or a String (any other key by its string form). */
    static Key toKey(Object key) {
        // 5 and "5" name the same entry. A null key throws NullPointerException.
        return key instanceof Key ? (Key) key : Key.getInstance(key.toString());
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(toKey(key));
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Object get(Object key) {
        return map.get(toKey(key));
    }

    /** An existing entry keeps the spelling its key was first given with. */
    public Object put(Object key, Object value) {
        return map.put(toKey(key), value);
    }

    public Object remove(Object key) {
        return map.remove(toKey(key));
    }

    public void putAll(Map m) {
        for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    public void clear() {
        map.clear();
    }

    public Set keySet() {
        return stringKeySet(map);
    }

    public Collection values() {
        return map.values();
    }

    public Set entrySet() {
        return stringEntrySet(map);
    }

    /** The values, Hashtable style. */
    public Enumeration elements() {
        return Collections.enumeration(map.values());
    }

    /** The keys as Strings, Hashtable style. */
    public Enumeration keys() {
        return Collections.enumeration(keySet());
    }

    /**
     * Deep copy; refCache maps each map already copied to its copy, so a cycle is copied once.
     */
    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
        // Keys are shared and values deep-copied.
        FastHashtable result = new FastHashtable(map.size());
        if (refCache == null)
            refCache = new IdentityHashMap();
        // Registered before the values are copied, so a value that refers back to this map gets
        // the copy instead of recursing forever.
        refCache.put(this, result);
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            // Writes result.map directly to keep each Key object, and with it its spelling.
            result.map.put(e.getKey(), ObjectDuplicator.duplicate(e.getValue(), refCache));
        }
        return result;
    }

    /** A view of the keys of a map keyed by Key, giving each key's first spelling. */
    static Set stringKeySet(final Map map) {
        return new AbstractSet() {
            public Iterator iterator() {
                final Iterator i = map.keySet().iterator();
                return new Iterator() {
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Object next() {
                        return ((Key) i.next()).getKeyString();
                    }

                    // Removes from the backing map.
                    public void remove() {
                        i.remove();
                    }
                };
            }

            public int size() {
                return map.size();
            }

            public boolean contains(Object o) {
                // Null gives false instead of reaching toKey. Case is ignored: "FOO" is found
                // under "foo".
                return o != null && map.containsKey(toKey(o));
            }

            public boolean remove(Object o) {
                // Removes from the backing map, case ignored.
                return o != null && map.keySet().remove(toKey(o));
            }
        };
    }

    /** A view of the entries of a map keyed by Key, with String keys; setValue writes through. */
    static Set stringEntrySet(final Map map) {
        return new AbstractSet() {
            public Iterator iterator() {
                final Iterator i = map.entrySet().iterator();
                return new Iterator() {
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Object next() {
                        final Map.Entry e = (Map.Entry) i.next();
                        // The entry is a copy with a String key. setValue updates the copy first,
                        // so getValue shows the new value, then writes through and returns the
                        // backing entry's old value.
                        return new AbstractMap.SimpleEntry(((Key) e.getKey()).getKeyString(), e.getValue()) {
                            public Object setValue(Object value) {
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        i.remove();
                    }
                };
            }

            // contains is inherited from AbstractSet and compares entries with equals, so lookups
            // in this view are case-sensitive, unlike the key set.
            public int size() {
                return map.size();
            }
        };
    }
}
