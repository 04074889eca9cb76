package coldfusion.tagext.io.cache;

/**
 * What a cache operation works on: the application, the object type, the id and key, the value
 * and its lifetime, and the cache region.
 */
public class CacheTO {
    public String appname;
    public String objecttype;
    public Object id;
    public String key;
    public Object value;
    /**
     * Both lifetimes are in seconds. CacheTagHelper passes -1 when no time was given.
     */
    public long timetoLive;
    public long idleTime;
    public String region;
    public boolean eternal;
    public boolean exact;
    public boolean getQuiet;
    public boolean haltOnError;
    public Object filter;

    public CacheTO() {
    }

    /**
     * key, eternal, exact and getQuiet are not set here and keep their defaults.
     */
    public CacheTO(String appname, String objecttype, Object id, Object value, int timetoLive, int idleTime,
                   String region, boolean haltOnError, Object filter) {
        this.appname = appname;
        this.objecttype = objecttype;
        this.id = id;
        this.value = value;
        this.timetoLive = timetoLive;
        this.idleTime = idleTime;
        this.region = region;
        this.haltOnError = haltOnError;
        this.filter = filter;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The time to live, in seconds. */
    public void setTimetoLive(long timetoLive) {
        this.timetoLive = timetoLive;
    }
}
