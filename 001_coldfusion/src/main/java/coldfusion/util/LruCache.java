package coldfusion.util;

import java.util.List;

/**
 * A bounded cache that drops the least recently used entry; a miss asks fetch().
 */
public abstract class LruCache {

    /** Loads the value of a key not in the cache; null means none. */
    protected abstract Object fetch(Object key);

    public Object get(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void put(Object key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void remove(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clear() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List keys() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSize(int size) {
        throw new UnsupportedOperationException("not written yet");
    }
}
