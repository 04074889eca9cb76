package coldfusion.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded cache that drops the least recently used entry; a miss asks fetch(). A size of 0 or
 * less means no bound.
 */
public abstract class LruCache {

    private int size;

    /**
     * The map is in access order (true), so get moves an entry to the end and the first entry is
     * the least recently used.
     */
    private final LinkedHashMap map = new LinkedHashMap(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Here size is the cache's bound and size() is the map's count. Only one entry goes
            // per put, so setSize removes any excess itself.
            return size > 0 && size() > size;
        }
    };

    /** Loads the value of a key not in the cache; null means none. */
    protected abstract Object fetch(Object key);

    /** The cached value (now the most recently used), or what fetch gives, which is then kept. */
    public synchronized Object get(Object key) {
        Object value = map.get(key);
        // A key put with a null value looks like a miss and is fetched again.
        if (value == null) {
            value = fetch(key);
            if (value != null)
                map.put(key, value);
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized void remove(Object key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }

    /** The keys, least recently used first. */
    public synchronized List keys() {
        return new ArrayList(map.keySet());
    }

    /** The most entries kept; older ones go at once when it shrinks. */
    public synchronized void setSize(int size) {
        this.size = size;
        if (size > 0) {
            List keys = new ArrayList(map.keySet());
            // E.g. with 5 entries and a size of 3, the first two keys (the least recently used)
            // are removed.
            for (int i = 0; i < keys.size() - size; i++)
                map.remove(keys.get(i));
        }
    }
}
