package coldfusion.tagext.io.cache;

import coldfusion.runtime.Struct;

/**
 * A cache (the object, template and query caches).
 */
public interface GenericCache {

    /** The value cacheTO names, or null; quiet is set when a miss is not an error. */
    Object get(CacheTO cacheTO, boolean quiet);

    /**
     * Stores cacheTO's value; with haltOnError a missing region is an error instead of being made.
     */
    void put(CacheTO cacheTO, boolean haltOnError);

    void remove(CacheTO cacheTO);

    boolean cacheExists(String cacheName);

    void createCache(String cacheName, String objectType, Object template, Struct properties);

    void removeCache(String cacheName);
}
