package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.io.cache.ehcache.GenericEhcache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the caches of the applications and the server. Each is a GenericEhcache configured by the
 * server root's lib/ehcache.xml (set by the server start).
 */
public class GenericCacheFactory {

    /**
     * A ConcurrentHashMap, so computeIfAbsent makes at most one cache per application name even
     * when requests race.
     */
    private static final Map<String, GenericCache> caches = new ConcurrentHashMap<String, GenericCache>();
    private static GenericCache serverCache;
    /**
     * Read only when a cache is made; caches made earlier keep the configuration they started
     * with.
     */
    private static File configFile;

    /** The ehcache configuration file of the caches made from now on. */
    public static void setConfigFile(File file) {
        configFile = file;
    }

    /** The cache of the current application; the server-wide one outside applications. */
    public static GenericCache getCache() {
        FusionContext fc = FusionContext.getCurrent();
        String app = fc == null ? null : fc.getApplicationName();
        // No context, a null name and an empty name all share the server-wide cache.
        if (app == null || app.length() == 0) {
            return getServerWideCache();
        }
        return caches.computeIfAbsent(app, name -> new GenericEhcache(name, configFile));
    }

    /**
     * Synchronized so that racing first calls make only one server cache.
     */
    public static synchronized GenericCache getServerWideCache() {
        if (serverCache == null) {
            serverCache = new GenericEhcache("server", configFile);
        }
        return serverCache;
    }

    /** The caches of the applications, by application name. */
    public static Map<String, GenericCache> getCacheManagerMap() {
        return caches;
    }
}
