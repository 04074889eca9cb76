package coldfusion.sql;

/**
 * Where a cached query is stored: its application, cache id and cache region.
 */
public class CacheDetails {

    private String applicationName;
    private Object cacheId;
    private String cacheRegion;

    public CacheDetails() {
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Object getCacheId() {
        return cacheId;
    }

    public void setCacheId(Object cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheRegion() {
        return cacheRegion;
    }

    public void setCacheRegion(String cacheRegion) {
        this.cacheRegion = cacheRegion;
    }
}
