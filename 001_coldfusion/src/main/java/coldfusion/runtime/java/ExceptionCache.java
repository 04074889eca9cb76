package coldfusion.runtime.java;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps the Java exceptions thrown through CFML code, by the object CFML code holds for them, so
 * that GetException can hand the original Throwable back. Kept per thread (a request's), the last
 * few objects' exceptions only.
 */
public final class ExceptionCache {

    private static final int MAX = 16;

    /**
     * Keys compare by identity, so two equal objects keep separate exceptions.
     */
    private static final ThreadLocal<Map<Object, Throwable>> cache = ThreadLocal.withInitial(IdentityHashMap::new);

    private ExceptionCache() {
    }

    /** Keeps t as the exception of obj (the Java object whose method threw it). */
    public static void put(Object obj, Throwable t) {
        Map<Object, Throwable> map = cache.get();
        // When 16 objects are held and obj is new, the whole map is cleared rather than one entry
        // dropped; putting an object already held never clears.
        if (map.size() >= MAX && !map.containsKey(obj)) {
            map.clear();
        }
        map.put(obj, t);
    }

    /** The Throwable cached for obj, removed from the cache; null when there is none. */
    public static Throwable pop(Object obj) {
        // Removed, so a second call for the same object gets null; another thread never sees it.
        return cache.get().remove(obj);
    }
}
