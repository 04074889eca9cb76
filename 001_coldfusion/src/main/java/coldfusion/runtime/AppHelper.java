package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.Map;

import javax.servlet.jsp.PageContext;

import net.sf.ehcache.Cache;

/**
 * Connects a request to its application: from the settings of cfapplication or Application.cfc it
 * finds or starts the application, sets up the client and session scopes and the URL token.
 */
public class AppHelper {

    private final PageContext pageContext;
    private final Map settings;
    private final FusionContext fusionContext;

    public AppHelper(PageContext pageContext, Map settings, FusionContext fusionContext) {
        this.pageContext = pageContext;
        this.settings = settings;
        this.fusionContext = fusionContext;
    }

    /** Finds or starts the application; its scope. */
    public Scope connectApplication() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void applyAppSettings(ApplicationScope appScope) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void ValidateClientAndSession() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setupClientScope() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setupSessionScope() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void computeURLToken() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The application's settings as a struct, as GetApplicationMetadata returns them. */
    public Struct getApplicationMetaData() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The application's session timeout. */
    public Integer getSessionTimeout() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A setting of the current request's application. */
    public static Object getApplicationSetting(String name) {
        // null when the request runs in no application or its settings do not name it
        FusionContext fc = FusionContext.getCurrent();
        ApplicationScope app = fc == null ? null : ApplicationScopeTracker.getApplicationScope(fc.getApplicationName());
        Map settings = app == null ? null : app.getApplicationSettingsMap();
        return settings == null ? null : settings.get(name);
    }

    public static void protectScopes(FusionContext fusionContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setMaxQueryCount(int count, boolean forceSet) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Queries are cached in the server's own LRU cache when no application runs or the
     * application's settings ask for it (cache.useInternalQueryCache); otherwise in the
     * application's cache.
     */
    public static boolean useInternalQueryCache(ApplicationScope appScope) {
        if (appScope == null)
            return true;
        Object cache = appScope.getApplicationSettingsMap() == null ? null : appScope.getApplicationSettingsMap().get("cache");
        Object internal = cache instanceof Map ? ((Map) cache).get("useInternalQueryCache") : null;
        return internal == null || Cast._boolean(internal);
    }

    /** The QUERY region of the application's cache (the server's when appScope is null). */
    public static Cache getDefaultCache(ApplicationScope appScope) {
        coldfusion.tagext.io.cache.GenericCache cache = appScope == null ? null
                : coldfusion.tagext.io.cache.GenericCacheFactory.getCacheManagerMap().get(appScope.getName());
        if (cache == null) {
            cache = coldfusion.tagext.io.cache.GenericCacheFactory.getCache();
        }
        return ((coldfusion.tagext.io.cache.ehcache.GenericEhcache) cache).getCache("QUERY");
    }
}
