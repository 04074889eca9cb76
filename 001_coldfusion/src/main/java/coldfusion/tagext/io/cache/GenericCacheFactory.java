package coldfusion.tagext.io.cache;

import java.util.Map;

/**
 * Gives the caches of the applications and the server.
 */
public class GenericCacheFactory {

    /** The cache of the current application. */
    public static GenericCache getCache() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static GenericCache getServerWideCache() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The caches of the applications, by application name. */
    public static Map<String, GenericCache> getCacheManagerMap() {
        throw new UnsupportedOperationException("not written yet");
    }
}
