package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.sql.CacheDetails;
import coldfusion.tagext.io.cache.ehcache.GenericEhcache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * The operations of the cache functions and of cfcache, on the current application's cache
 * (GenericCacheFactory). A null region is the region of the object type (OBJECT, TEMPLATE, QUERY).
 */
public class CacheTagHelper {

    private static GenericEhcache cache() {
        return (GenericEhcache) GenericCacheFactory.getCache();
    }

    private static String appName() {
        // Outside a request there is no context, so the name is null.
        FusionContext fc = FusionContext.getCurrent();
        return fc == null ? null : fc.getApplicationName();
    }

    /** A time span in days (CreateTimeSpan) as whole seconds; -1 when not given (""). */
    private static int seconds(Object timespan) {
        if (timespan == null || "".equals(timespan)) {
            return -1;
        }
        // CreateTimeSpan gives days, so one hour (1/24) is 3600 seconds. Rounding absorbs floating
        // error, for example 0.0416666 × 86400 = 3599.99, which becomes 3600. An int holds up to
        // about 24855 days.
        return (int) Math.round(Cast._double(timespan) * 86400);
    }

    public static void addToObjectCache(String id, Object value, String region, Object timespan, Object idleTime,
                                        boolean haltOnError) {
        CacheTO to = new CacheTO(appName(), "OBJECT", id, value, seconds(timespan), seconds(idleTime), region,
                haltOnError, null);
        cache().put(to, haltOnError);
    }

    public static boolean cacheExists(Object id, String region) {
        // Without a region only OBJECT is looked in. getQuiet reads the element without updating
        // its access statistics.
        return cache().getCache(region == null ? "OBJECT" : region).getQuiet(GenericEhcache.key(id)) != null;
    }

    /** The cached value of id, of objectType (OBJECT, TEMPLATE...), or null; caller names the asker in errors. */
    public static Object getFromCache(Object id, String objectType, String caller, String region, boolean quiet) {
        CacheTO to = new CacheTO(appName(), objectType, id, null, -1, -1, region, false, null);
        to.getQuiet = quiet;
        Object value = cache().get(to, quiet);
        // With quiet, a missing id gives null. Otherwise it is an error that names the caller.
        if (value == null && !quiet) {
            throw new CacheExceptions.CacheIdNotFoundException(id, caller);
        }
        return value;
    }

    public static Map getCacheMetadata(Object id, String region, String objectType) {
        return GenericEhcache.getMetadata(cache().getCache(region != null ? region : objectType), id);
    }

    public static List getAllCacheIds(String objectType, String region, boolean invokeFilter) {
        Array ids = new Array();
        ids.addAll(cache().getCache(region != null ? region : objectType).getKeysWithExpiryCheck());
        return ids;
    }

    public static void clearCache(String region, String objectType) {
        cache().getCache(region != null ? region : objectType).removeAll();
    }

    /** Removes the ids (a list or comma-separated text); with throwOnError an id not cached is an error. */
    public static void deleteFromObjectCache(Object ids, boolean throwOnError, String caller, String region,
                                             boolean invokeFilter) {
        Cache cache = cache().getCache(region == null ? "OBJECT" : region);
        // Text is split on commas, and each text id is trimmed, so "a, b" removes "a" and "b".
        List list = ids instanceof List ? (List) ids : coldfusion.runtime.CFPage.ListToArray(Cast._String(ids), ",");
        for (int i = 0; i < list.size(); i++) {
            Object key = GenericEhcache.key(list.get(i) instanceof String ? ((String) list.get(i)).trim() : list.get(i));
            // Without throwOnError a missing id is skipped and the rest are still removed. With
            // it, the ids before the missing one are already gone.
            if (!cache.remove(key) && throwOnError) {
                throw new CacheExceptions.CacheIdNotFoundException(list.get(i), caller);
            }
        }
    }

    /** Sets the properties on the region, or (no region) on the objecttype they name: OBJECT, TEMPLATE or ALL. */
    public static void setCacheProperties(Map properties, String region) {
        // "ALL" expands to both OBJECT and TEMPLATE.
        for (Iterator it = regions(region != null ? region : objectType(properties)).iterator(); it.hasNext();) {
            GenericEhcache.setProperties(cache().getCache((String) it.next()), properties);
        }
    }

    private static String objectType(Map properties) {
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // The key is compared without case, and the first match wins. Without one the type is
            // OBJECT.
            if ("objecttype".equalsIgnoreCase(String.valueOf(e.getKey()))) {
                return Cast._String(e.getValue());
            }
        }
        return "OBJECT";
    }

    private static List regions(String region) {
        Array list = new Array();
        // ALL is matched without case. Any other name is used as it is.
        if (region.equalsIgnoreCase("ALL")) {
            list.add("OBJECT");
            list.add("TEMPLATE");
        } else {
            list.add(region);
        }
        return list;
    }

    /** The properties of the region (ALL: the object and template caches), one struct each. */
    public static List getCacheProperties(String region) {
        Array list = new Array();
        for (Iterator it = regions(region == null ? "OBJECT" : region).iterator(); it.hasNext();) {
            list.add(GenericEhcache.getProperties(cache().getCache((String) it.next())));
        }
        return list;
    }

    /** The underlying cache of the region cacheId (or, with isKey, the ehcache Element of the object id cacheId). */
    public static Object getCacheSession(String cacheId, boolean isKey) {
        if (isKey) {
            Element e = cache().getCache("OBJECT").getQuiet(GenericEhcache.key(cacheId));
            // An id that is not cached gives null, not an error.
            return e == null ? null : new JavaProxy(e);
        }
        return new JavaProxy(cache().getCache(cacheId));
    }

    private static List entries(GenericEhcache cache, String region) {
        Array list = new Array();
        Cache c = cache.getCache(region);
        for (Iterator it = c.getKeysWithExpiryCheck().iterator(); it.hasNext();) {
            Object id = it.next();
            Struct s = GenericEhcache.getMetadata(c, id);
            // The id is added to each metadata struct so the entries can be told apart.
            s.put("id", id);
            list.add(s);
        }
        return list;
    }

    private static GenericEhcache ofApp(String appName) {
        // A null or empty name means the server-wide cache. An unknown application gives null,
        // which callers turn into an empty list.
        GenericCache c = appName == null || appName.length() == 0 ? GenericCacheFactory.getServerWideCache()
                : GenericCacheFactory.getCacheManagerMap().get(appName);
        return (GenericEhcache) c;
    }

    /** The metadata of each object in the application's object cache. */
    public static List getObjectCacheMetadata(String appName) {
        GenericEhcache c = ofApp(appName);
        return c == null ? new Array() : entries(c, "OBJECT");
    }

    private static List summary(GenericEhcache c) {
        Array list = new Array();
        String[] names = c.getRegionNames();
        for (int i = 0; i < names.length; i++) {
            Cache region = c.getCache(names[i]);
            Struct s = GenericEhcache.getProperties(region);
            s.put("appname", c.getName());
            s.put("size", Double.valueOf(region.getSize()));
            list.add(s);
        }
        return list;
    }

    /** Per application, each region's settings and size. */
    public static List getAllApplicationCacheMetadata() {
        Array list = new Array();
        for (Iterator it = GenericCacheFactory.getCacheManagerMap().values().iterator(); it.hasNext();) {
            // Each application's regions are appended in the map's iteration order.
            list.addAll(summary((GenericEhcache) it.next()));
        }
        return list;
    }

    public static List getAllServerCacheMetatdata() {
        return summary((GenericEhcache) GenericCacheFactory.getServerWideCache());
    }

    public static List getTemplateCacheMetadata(String appName) {
        GenericEhcache c = ofApp(appName);
        return c == null ? new Array() : entries(c, "TEMPLATE");
    }

    /** Removes the cached queries described by the map's entries (CacheDetails). */
    public static void purgeAllQueryCache(Map cachedQueries) {
        for (Iterator it = cachedQueries.values().iterator(); it.hasNext();) {
            CacheDetails d = (CacheDetails) it.next();
            GenericEhcache c = ofApp(d.getApplicationName());
            // A query without a region lives in QUERY. A region the application lacks is skipped
            // without error.
            String region = d.getCacheRegion() == null ? "QUERY" : d.getCacheRegion();
            if (c != null && c.cacheExists(region)) {
                c.getCache(region).remove(GenericEhcache.key(d.getCacheId()));
            }
        }
    }
}
