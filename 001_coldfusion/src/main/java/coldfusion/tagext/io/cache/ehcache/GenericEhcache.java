package coldfusion.tagext.io.cache.ehcache;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

/**
 * The cache of one application (or the server's) over an ehcache CacheManager of its own: the
 * regions OBJECT, TEMPLATE and QUERY and those made by CacheRegionNew, each an ehcache Cache.
 * Regions are named and String ids kept upper-case, so both match in any case.
 */
public class GenericEhcache implements GenericCache {

    static final String[] REGIONS = { "OBJECT", "TEMPLATE", "QUERY" };

    private final String name;
    private final CacheManager manager;

    /** The cache named name, configured by the ehcache file config (the default cache's settings when none). */
    public GenericEhcache(String name, File config) {
        this.name = name;
        // A missing path or a non-file gives an empty Configuration, whose default cache settings
        // are filled in below.
        Configuration conf = config != null && config.isFile() ? ConfigurationFactory.parseConfiguration(config)
                : new Configuration();
        if (conf.getDefaultCacheConfiguration() == null) {
            // The fallback: 10000 entries in memory, each expiring after one day (86400 s) idle or
            // alive, nothing overflowing to disk.
            conf.setDefaultCacheConfiguration(new CacheConfiguration("default", 10000).eternal(false)
                    .timeToIdleSeconds(86400).timeToLiveSeconds(86400).overflowToDisk(false));
        }
        conf.setUpdateCheck(false);
        // The identity hash makes the manager names of two instances with the same name differ,
        // e.g. "cache_1b6d3586_myApp".
        conf.setName("cache_" + Integer.toHexString(System.identityHashCode(this)) + "_" + name);
        manager = new CacheManager(conf);
        // Regions the configuration file already defines are kept as configured; only the missing
        // ones are made.
        for (int i = 0; i < REGIONS.length; i++) {
            if (!manager.cacheExists(REGIONS[i])) {
                createCache(REGIONS[i], REGIONS[i], null, null);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String[] getRegionNames() {
        return manager.getCacheNames();
    }

    /** The region's ehcache Cache; a missing one is CacheNotFoundException. */
    public Cache getCache(String region) {
        // Upper-casing matches the names createCache gives, so "object" finds OBJECT.
        Cache cache = manager.getCache(region.toUpperCase());
        if (cache == null) {
            throw new CacheExceptions.CacheNotFoundException(region);
        }
        return cache;
    }

    /** The region an operation names: its region, else its key, else its object type. */
    static String region(CacheTO to) {
        // For example, no region and key "users" give the region "users"; with none of the three
        // set, OBJECT.
        String r = to.region != null ? to.region : to.key != null ? to.key : to.objecttype;
        return r == null ? "OBJECT" : r;
    }

    public static Object key(Object id) {
        return id instanceof String ? ((String) id).toUpperCase() : id;
    }

    public Object get(CacheTO cacheTO, boolean quiet) {
        String region = region(cacheTO);
        // quiet turns a missing region into null instead of CacheNotFoundException.
        if (quiet && !cacheExists(region)) {
            return null;
        }
        Cache cache = getCache(region);
        Element e = cache.get(key(cacheTO.id));
        return e == null ? null : e.getObjectValue();
    }

    /** Stores the value; a missing region is made, or with haltOnError an error. */
    public void put(CacheTO cacheTO, boolean haltOnError) {
        String region = region(cacheTO);
        // With haltOnError a missing region is not made, so getCache below throws
        // CacheNotFoundException.
        if (!haltOnError && !cacheExists(region)) {
            createCache(region, cacheTO.objecttype, null, null);
        }
        Element e = new Element(key(cacheTO.id), cacheTO.value);
        // eternal wins over the timeouts; with neither timeout set the entry keeps the region's
        // own settings.
        if (cacheTO.eternal) {
            e.setEternal(true);
        } else if (cacheTO.timetoLive > 0 || cacheTO.idleTime > 0) {
            CacheConfiguration config = getCache(region).getCacheConfiguration();
            // A timeout not given comes from the region: timetoLive 60 with idleTime 0 and a
            // region idle of 86400 gives TTL 60, TTI 86400.
            e.setTimeToLive((int) (cacheTO.timetoLive > 0 ? cacheTO.timetoLive : config.getTimeToLiveSeconds()));
            e.setTimeToIdle((int) (cacheTO.idleTime > 0 ? cacheTO.idleTime : config.getTimeToIdleSeconds()));
        }
        getCache(region).put(e);
    }

    public void remove(CacheTO cacheTO) {
        getCache(region(cacheTO)).remove(key(cacheTO.id));
    }

    public boolean cacheExists(String cacheName) {
        return manager.cacheExists(cacheName.toUpperCase());
    }

    /** Makes the region with the default cache's settings and the given properties; an existing one stays. */
    public synchronized void createCache(String cacheName, String objectType, Object template, Struct properties) {
        // Synchronized with this check, so concurrent puts to a new region make it once and an
        // existing region is left as is.
        if (cacheExists(cacheName)) {
            return;
        }
        // A clone, so naming it and setting its properties leave the default configuration
        // unchanged.
        CacheConfiguration config = manager.getConfiguration().getDefaultCacheConfiguration().clone();
        config.setName(cacheName.toUpperCase());
        manager.addCache(new Cache(config));
        Cache cache = getCache(cacheName);
        // Statistics are needed for the hit and miss counts getMetadata reports.
        cache.setStatisticsEnabled(true);
        if (properties != null) {
            setProperties(cache, properties);
        }
    }

    public void removeCache(String cacheName) {
        // Throws CacheNotFoundException for a missing region before anything is removed.
        getCache(cacheName);
        manager.removeCache(cacheName.toUpperCase());
    }

    public void shutdown() {
        manager.shutdown();
    }

    /**
     * Sets the settings a struct names (eternal, timetoliveseconds, timetoidleseconds,
     * maxelementsinmemory, maxelementsondisk; their case ignored) on the region.
     */
    public static void setProperties(Cache cache, Map properties) {
        CacheConfiguration config = cache.getCacheConfiguration();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys are compared lower-cased, so "TimeToLiveSeconds" matches; keys not listed here
            // are ignored.
            String key = String.valueOf(entry.getKey()).toLowerCase();
            Object value = entry.getValue();
            if (key.equals("eternal")) {
                config.setEternal(Cast._boolean(value));
            } else if (key.equals("timetoliveseconds")) {
                config.setTimeToLiveSeconds(Cast._long(value));
            } else if (key.equals("timetoidleseconds")) {
                config.setTimeToIdleSeconds(Cast._long(value));
            } else if (key.equals("maxelementsinmemory")) {
                config.setMaxEntriesLocalHeap(Cast._long(value));
            } else if (key.equals("maxelementsondisk")) {
                config.setMaxEntriesLocalDisk(Cast._long(value));
            }
        }
    }

    /** The region's settings, as CacheGetProperties gives them. */
    public static Struct getProperties(Cache cache) {
        CacheConfiguration config = cache.getCacheConfiguration();
        Struct s = new Struct();
        // The region's name, upper-case as createCache stored it.
        s.put("objecttype", cache.getName());
        s.put("eternal", Boolean.valueOf(config.isEternal()));
        // Numbers go in as Double, the number type the other struct values use.
        s.put("timetoliveseconds", Double.valueOf(config.getTimeToLiveSeconds()));
        s.put("timetoidleseconds", Double.valueOf(config.getTimeToIdleSeconds()));
        s.put("maxelementsinmemory", Double.valueOf(config.getMaxEntriesLocalHeap()));
        s.put("maxelementsondisk", Double.valueOf(config.getMaxEntriesLocalDisk()));
        s.put("memoryevictionpolicy", config.getMemoryStoreEvictionPolicy().toString());
        s.put("overflowtodisk", Boolean.valueOf(config.isOverflowToDisk()));
        s.put("diskpersistent", Boolean.valueOf(config.isDiskPersistent()));
        return s;
    }

    /** An entry's metadata, as CacheGetMetadata gives it; empty when the id is not cached. */
    public static Struct getMetadata(Cache cache, Object id) {
        Struct s = new Struct();
        // getQuiet, so reading metadata neither counts as a hit nor changes the entry's access
        // time.
        Element e = cache.getQuiet(key(id));
        if (e == null) {
            return s;
        }
        // These two are counts for the whole region, not for this entry.
        s.put("cache_hitcount", Double.valueOf(cache.getStatistics().getCacheHits()));
        s.put("cache_misscount", Double.valueOf(cache.getStatistics().getCacheMisses()));
        s.put("createdtime", new java.util.Date(e.getCreationTime()));
        s.put("hitcount", Double.valueOf(e.getHitCount()));
        s.put("idletime", Double.valueOf(e.getTimeToIdle()));
        s.put("lasthit", new java.util.Date(e.getLastAccessTime()));
        // An entry never updated reports its creation time as lastupdated.
        s.put("lastupdated", new java.util.Date(e.getLastUpdateTime() != 0 ? e.getLastUpdateTime() : e.getCreationTime()));
        s.put("size", Double.valueOf(e.getSerializedSize()));
        s.put("timespan", Double.valueOf(e.getTimeToLive()));
        return s;
    }
}
