package coldfusion.tagext.io.cache;

import java.util.List;
import java.util.Map;

/**
 * The operations of the cache functions and of cfcache.
 */
public class CacheTagHelper {

    public static void addToObjectCache(String id, Object value, String region, Object timespan, Object idleTime,
                                        boolean haltOnError) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean cacheExists(Object id, String region) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The cached value of id, of objectType (OBJECT, TEMPLATE...), or null; caller names the asker in errors. */
    public static Object getFromCache(Object id, String objectType, String caller, String region, boolean quiet) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map getCacheMetadata(Object id, String region, String objectType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllCacheIds(String objectType, String region, boolean invokeFilter) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearCache(String region, String objectType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void deleteFromObjectCache(Object ids, boolean throwOnError, String caller, String region,
                                             boolean invokeFilter) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setCacheProperties(Map properties, String region) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getCacheProperties(String region) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The underlying cache (or, with isKey, its key object) of cacheId. */
    public static Object getCacheSession(String cacheId, boolean isKey) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getObjectCacheMetadata(String appName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllApplicationCacheMetadata() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllServerCacheMetatdata() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getTemplateCacheMetadata(String appName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Removes the cached queries described by the map's entries. */
    public static void purgeAllQueryCache(Map cachedQueries) {
        throw new UnsupportedOperationException("not written yet");
    }
}
