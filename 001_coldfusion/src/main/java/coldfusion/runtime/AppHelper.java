package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.tagext.lang.ApplicationTag;
import coldfusion.util.FastHashtable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * Connects a request to its application: from the settings of cfapplication or Application.cfc it
 * finds or starts the application, sets up the client and session scopes and the URL token.
 */
public class AppHelper {

    /** The application timeout (seconds) when the settings give none: 2 days, as cfapplication's default. */
    private static final int DEFAULT_APPLICATION_TIMEOUT = 2 * 24 * 60 * 60;
    /** The scopes that script protection "all" covers. */
    private static final String[] PROTECTABLE_SCOPES = { "FORM", "URL", "COOKIE", "CGI" };

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    private static CacheManager cacheManager;
    /** The size of the applications' query caches; -1 until the datasource service gives it. */
    private static int maxQueryCount = -1;

    private final PageContext pageContext;
    private final Map settings;
    private final FusionContext fusionContext;
    private ApplicationScope appScope;
    private String cfid;
    private String cftoken;

    public AppHelper(PageContext pageContext, Map settings, FusionContext fusionContext) {
        this.pageContext = pageContext;
        this.settings = settings;
        this.fusionContext = fusionContext;
    }

    /**
     * Application.cfc: the settings of its this scope (this.name, this.sessionManagement, the
     * timeouts as time spans in days...) connect the request to its application as cfapplication's
     * do; its onApplicationStart runs when the application starts, onSessionStart when a session does.
     */
    public static void connectApplicationComponent(NeoPageContext pageContext, TemplateProxy app) throws Throwable {
        Map settings = new FastHashtable();
        for (Iterator i = app.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Null values and the component's functions are skipped, so only settings are left.
            if (e.getValue() != null && !(e.getValue() instanceof UDFMethod)) {
                settings.put(e.getKey().toString(), e.getValue());
            }
        }
        // The name is always a String, "" when this.name is unset, so the cast in
        // connectApplication holds.
        settings.put("name", settings.get("name") == null ? "" : Cast._String(settings.get("name")));
        for (String timeout : new String[] { "sessiontimeout", "applicationtimeout" }) {
            if (settings.get(timeout) != null) {
                // Time spans are in days and the settings hold whole seconds: 0.5 (12 hours)
                // becomes 43200. Fractions of a second are dropped.
                settings.put(timeout, Integer.valueOf((int) (Cast._double(settings.get(timeout)) * 24 * 60 * 60)));
            }
        }
        FusionContext fc = pageContext.getFusionContext();
        AppHelper helper = new AppHelper(pageContext, settings, fc);
        fc.setAppHelper(helper);
        // The scope is found before locking because startLock belongs to it.
        ApplicationScope appScope = (ApplicationScope) helper.connectApplication();
        // startLock is held through setup and onApplicationStart. Concurrent first requests wait
        // until onApplicationStart has run.
        synchronized (appScope.startLock) {
            boolean started;
            synchronized (appScope) {
                // Only the request that finds no settings map yet sees started as true.
                // applyAppSettings then sets the map under the same monitor.
                started = appScope.getApplicationSettingsMap() == null;
                helper.applyAppSettings(appScope);
            }
            // Replaced on every request by this request's Application.cfc instance.
            appScope.component = app;
            if (appScope.isNew()) {
                appScope.setApplicationPath(fc.getPagePath());
            }
            // Order matters: the ids come first, then the scopes keyed by them, then the URL
            // token, which is written into both scopes.
            helper.ValidateClientAndSession();
            helper.setupClientScope();
            helper.setupSessionScope();
            helper.computeURLToken();
            // protectScopes reads the settings through fc.getAppHelper(), which was set above.
            protectScopes(fc);
            if (started && app.resolveMethod("onApplicationStart") != null) {
                app.invoke("onApplicationStart", new Object[0], pageContext);
            }
        }
        Map session = pageContext.getScope("SESSION");
        // This runs outside startLock, and only for a session made new for this request, so only
        // with session management.
        if (session instanceof SessionScope && ((SessionScope) session).isNew() && app.resolveMethod("onSessionStart") != null) {
            app.invoke("onSessionStart", new Object[0], pageContext);
        }
    }

    /** Finds or starts the application; its scope. */
    public Scope connectApplication() {
        // A name that is not a String fails this cast.
        String name = (String) settings.get("name");
        fusionContext.setApplicationName(name);
        Object timeout = settings.get("applicationtimeout");
        int seconds = timeout == null ? DEFAULT_APPLICATION_TIMEOUT : Cast._int(timeout);
        // The long multiply keeps large timeouts from overflowing: 30 days is 2,592,000,000 ms,
        // above the int range.
        appScope = ApplicationScopeTracker.connect(name, seconds * 1000L);
        ((NeoPageContext) pageContext).setScope("APPLICATION", appScope);
        return appScope;
    }

    /**
     * Gives the application its settings: a new application tells the application event listeners
     * that it starts; a running one whose settings changed tells them of the change.
     */
    public void applyAppSettings(ApplicationScope appScope) {
        String storage = (String) settings.get("loginstorage");
        // Only cookie or session, in any case, or no setting at all.
        if (storage != null && !storage.equalsIgnoreCase("cookie") && !storage.equalsIgnoreCase("session")) {
            throw new ApplicationTag.InvalidLoginStorage(storage);
        }
        Map previous = appScope.getApplicationSettingsMap();
        // The map is stored before the no-change check, so it always holds this request's
        // settings. The listeners and datasources act only on a change.
        appScope.setApplicationSettingsMap(settings);
        String described = describe(settings);
        // Key case and key order do not count as a change.
        if (previous != null && described.equals(appScope.settingsDescribed)) {
            return;
        }
        appScope.settingsDescribed = described;
        // Only when the settings changed, since an unchanged set returned above.
        if (settings.get(ApplicationSettings.DATASOURCES) != null) {
            appScope.getApplicationSettings().loadAppDatasources();
        }
        List listeners = EventListeners.getApplicationEventListeners();
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ApplicationEventListener l = (ApplicationEventListener) i.next();
            if (previous == null) {
                l.beforeApplicationStart(appScope);
                l.onApplicationStart(appScope);
            } else {
                l.onApplicationChange(appScope);
            }
        }
    }

    /** The settings' content as text (keys in lower case and order), to see whether they changed. */
    private static String describe(Object value) {
        // Nested maps and lists are described recursively; all else by String.valueOf. For example
        // {Name=a, b=[1,2]} becomes "{b=[1, 2], name=a}".
        if (value instanceof Map) {
            TreeMap described = new TreeMap();
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                described.put(String.valueOf(e.getKey()).toLowerCase(), describe(e.getValue()));
            }
            return described.toString();
        }
        if (value instanceof List) {
            List described = new ArrayList();
            for (Iterator i = ((List) value).iterator(); i.hasNext();) {
                described.add(describe(i.next()));
            }
            return described.toString();
        }
        return String.valueOf(value);
    }

    private boolean isOn(String key) {
        Object value = settings.get(key);
        // A missing setting counts as off.
        return value != null && Cast._boolean(value);
    }

    /**
     * With session or client management: takes the client's CFID and CFTOKEN from its cookies or
     * the URL (with session management, only ids the server issued), or gives it new ones, which go
     * to it in cookies unless setclientcookies is off.
     */
    public void ValidateClientAndSession() {
        // Without either, cfid stays null and computeURLToken does nothing.
        if (!isOn("sessionmanagement") && !isOn("clientManagement")) {
            return;
        }
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String cookieId = cookie(request, "CFID");
        String cookieToken = cookie(request, "CFTOKEN");
        cfid = cookieId;
        cftoken = cookieToken;
        // URL parameters are used only when the cookie pair is missing or malformed.
        if (!valid(cfid, cftoken)) {
            cfid = request.getParameter("CFID");
            cftoken = request.getParameter("CFTOKEN");
        }
        // With session management, well-formed ids the server did not issue are replaced, so a
        // client cannot choose its own ids.
        if (!valid(cfid, cftoken) || (isOn("sessionmanagement") && !issued(cfid, cftoken))) {
            cfid = String.valueOf(ServiceFactory.getClientScopeService().newClientId((NeoPageContext) pageContext));
            // The token has eight digits, from 10000000 to 99999999.
            cftoken = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        }
        Object setCookies = settings.get("setclientcookies");
        // Cookies go out only when the ids differ from those the client sent in cookies. A missing
        // setclientcookies counts as on.
        if ((setCookies == null || Cast._boolean(setCookies)) && !(cfid.equals(cookieId) && cftoken.equals(cookieToken))) {
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            response.addCookie(idCookie("CFID", cfid, request));
            response.addCookie(idCookie("CFTOKEN", cftoken, request));
        }
    }

    /**
     * Whether the server issued the ids: a running application (the ids' cookies serve them all)
     * has their session, or the application's client variables, kept in a datasource or the
     * registry beyond sessions and restarts, are stored under them.
     */
    private boolean issued(String cfid, String cftoken) {
        // Same key as the sessions map in setupSessionScope.
        if (ApplicationScopeTracker.hasSession(cfid + "_" + cftoken)) {
            return true;
        }
        String storage = (String) settings.get("clientstorage");
        // && binds tighter than ||. Cookie storage, or a registry with no registry service, cannot
        // show that ids were issued.
        if (!isOn("clientManagement") || ClientScopeService.isCookie(storage)
                || "registry".equalsIgnoreCase(storage) && ServiceFactory.getRegistryService() == null) {
            return false;
        }
        ClientScope stored = ServiceFactory.getClientScopeService().getClientScope(appScope.getName(), cfid, cftoken, storage,
                (HttpServletRequest) pageContext.getRequest(), 0);
        // A hit count above 1 counts as variables stored on an earlier visit.
        return Cast._int(stored.get("hitcount")) > 1;
    }

    /** An id cookie as the application's session cookie settings say. */
    private Cookie idCookie(String name, String value, HttpServletRequest request) {
        ApplicationSettings s = appScope.getApplicationSettings();
        Cookie cookie = new Cookie(name, value);
        // The path "/" sends the ids with every path of the host.
        cookie.setPath("/");
        cookie.setHttpOnly(s.isHttpOnlySessionCookie());
        cookie.setSecure(s.isSecureSessionCookie());
        cookie.setMaxAge(s.getSessionCookieTimeout());
        String domain = s.getSessionCookieDomain();
        // With no domain the cookie stays host-only.
        if (domain != null && domain.length() > 0) {
            cookie.setDomain(domain);
        }
        return cookie;
    }

    private static String cookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            // Cookie names match in any case.
            if (cookies[i].getName().equalsIgnoreCase(name)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /** A CFID is a number, a CFTOKEN letters, digits and dashes (a number or a UUID). */
    private static boolean valid(String cfid, String cftoken) {
        // For example "12345" with "a1b2-c3" is valid, but "12a" is not. Up to 18 digits keeps a
        // CFID within a long.
        return cfid != null && cftoken != null && cfid.matches("[0-9]{1,18}") && cftoken.matches("[0-9A-Za-z-]{1,64}");
    }

    /** With client management: the CLIENT scope, kept in the client's cookie, a datasource or the registry. */
    public void setupClientScope() {
        if (!isOn("clientManagement")) {
            return;
        }
        String storage = (String) settings.get("clientstorage");
        // Fails here, before the client scope service is asked.
        if ("registry".equalsIgnoreCase(storage) && ServiceFactory.getRegistryService() == null) {
            throw new ClientStorageException(storage);
        }
        ClientScope client = ServiceFactory.getClientScopeService().getClientScope(appScope.getName(), cfid, cftoken, storage,
                (HttpServletRequest) pageContext.getRequest(), appScope.getApplicationSettings().getSessionCookieTimeout());
        ((NeoPageContext) pageContext).setScope("CLIENT", client);
    }

    /**
     * With session management: the client's session of the application, a new one when it has
     * none or its session was idle longer than the session timeout.
     */
    public void setupSessionScope() {
        if (!isOn("sessionmanagement")) {
            return;
        }
        long timeout = getSessionTimeout().intValue() * 1000L;
        Map<String, SessionScope> sessions = appScope.getSessions();
        String key = cfid + "_" + cftoken;
        SessionScope session;
        // One lock covers lookup, purge and insert, so two requests with the same ids share one
        // session.
        synchronized (sessions) {
            session = sessions.get(key);
            // An expired session under the same key is replaced by a new one.
            if (session != null && !session.isExpired()) {
                session.touch(timeout);
            } else {
                // ended sessions go when a new one starts
                for (Iterator<SessionScope> i = sessions.values().iterator(); i.hasNext();) {
                    SessionScope ended = i.next();
                    if (ended.isExpired()) {
                        i.remove();
                        ApplicationScopeTracker.fireEnd(appScope, "onSessionEnd", new Object[] { ended, appScope });
                    }
                }
                session = new SessionScope(appScope.getName(), cfid, cftoken, timeout);
                sessions.put(key, session);
            }
        }
        ((NeoPageContext) pageContext).setScope("SESSION", session);
    }

    /** The request's session; SessionNotEnabled when the application has no session management. */
    private SessionScope session() {
        Map scope = ((NeoPageContext) pageContext).getScope("SESSION");
        if (!(scope instanceof SessionScope)) {
            throw new ApplicationTag.SessionNotEnabled();
        }
        return (SessionScope) scope;
    }

    /** SessionRotate: the session's variables go to a new session with new ids (and cookies); the old one ends. */
    public void rotateSession() {
        // session() throws before any ids change when sessions are off.
        SessionScope old = session();
        // Removed without onSessionEnd, since its variables live on in the new session.
        appScope.getSessions().remove(cfid + "_" + cftoken);
        cfid = String.valueOf(ServiceFactory.getClientScopeService().newClientId((NeoPageContext) pageContext));
        cftoken = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        SessionScope session = new SessionScope(appScope.getName(), cfid, cftoken, old.getMaxInactiveInterval());
        for (Iterator i = old.getNames(); i.hasNext();) {
            String name = (String) i.next();
            // Names the new session already holds keep their new values.
            if (!session.containsName(name)) {
                session.bindName(name, old.resolveName(name));
            }
        }
        // Cleared only after copying, so holders of the old scope see it empty.
        old.clear();
        appScope.getSessions().put(cfid + "_" + cftoken, session);
        ((NeoPageContext) pageContext).setScope("SESSION", session);
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        response.addCookie(idCookie("CFID", cfid, request));
        response.addCookie(idCookie("CFTOKEN", cftoken, request));
        // The URL token must carry the new ids.
        computeURLToken();
    }

    /** SessionInvalidate: the session ends and its variables go; the client's next request starts a new one. */
    public void invalidateSession() {
        SessionScope session = session();
        appScope.getSessions().remove(cfid + "_" + cftoken);
        // Fired before clearing, so the handler still sees the variables.
        ApplicationScopeTracker.fireEnd(appScope, "onSessionEnd", new Object[] { session, appScope });
        session.clear();
    }

    /** SessionGetMetadata: the session's start time. */
    public Struct getSessionMetadata() {
        Struct meta = new Struct();
        meta.put("startTime", new OleDateTime(session().getCreationTime()));
        return meta;
    }

    /** The URL token (CFID=...&CFTOKEN=...) of the session and client scopes. */
    public void computeURLToken() {
        // A null cfid means neither session nor client management.
        if (cfid == null) {
            return;
        }
        String token = "CFID=" + cfid + "&CFTOKEN=" + cftoken;
        for (String name : new String[] { "SESSION", "CLIENT" }) {
            Map scope = ((NeoPageContext) pageContext).getScope(name);
            // Only the engine's own scope types take the token.
            if (scope instanceof SessionScope || scope instanceof ClientScope) {
                ((LocalScope) scope).putInternal("urltoken", token);
            }
        }
    }

    /** The application's settings as a struct, as GetApplicationMetadata returns them. */
    public Struct getApplicationMetaData() {
        Struct meta = new Struct();
        for (Iterator i = settings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Null settings are left out of the struct.
            if (e.getValue() != null) {
                meta.put(e.getKey(), e.getValue());
            }
        }
        return meta;
    }

    /** The application's session timeout (seconds): its setting, else the server's. */
    public Integer getSessionTimeout() {
        Object timeout = settings.get("sessiontimeout");
        return Integer.valueOf(Cast._int(timeout != null ? timeout : ServiceFactory.getRuntimeService().getSessionTimeout()));
    }

    /** A setting of the current request's application. */
    public static Object getApplicationSetting(String name) {
        // null when the request runs in no application or its settings do not name it
        // the request's own settings first: they stand even after ApplicationStop()
        FusionContext fc = FusionContext.getCurrent();
        // The request's own helper comes first.
        if (fc != null && fc.getAppHelper() != null) {
            return fc.getAppHelper().settings.get(name);
        }
        // Otherwise the running application's stored settings, looked up by name.
        ApplicationScope app = fc == null ? null : ApplicationScopeTracker.getApplicationScope(fc.getApplicationName());
        Map settings = app == null ? null : app.getApplicationSettingsMap();
        return settings == null ? null : settings.get(name);
    }

    /**
     * The application's scriptprotect setting ("all", "none" or a list of scopes) becomes the
     * request's script protection; the FORM and URL scopes, filled before the application was
     * known, are protected at once.
     */
    public static void protectScopes(FusionContext fusionContext) {
        AppHelper helper = fusionContext.getAppHelper();
        // the application's secureJSON (prefix "//" unless it names one) holds for the request too
        Object secure = helper == null ? null : helper.settings.get("securejson");
        if (secure != null) {
            Object prefix = helper.settings.get("securejsonprefix");
            fusionContext.setSecureJSON(Cast._boolean(secure), prefix == null ? "//" : Cast._String(prefix));
        }
        Object setting = helper == null ? null : helper.settings.get("scriptprotect");
        if (setting == null) {
            return;
        }
        String value = setting.toString().trim();
        List scopes = new ArrayList();
        // "all", "true" or "yes" protect all four scopes. "none", "false" or "no" leave the list
        // empty. Anything else is a list: "form, url" becomes [FORM, URL].
        if (value.equalsIgnoreCase("all") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
            scopes.addAll(Arrays.asList(PROTECTABLE_SCOPES));
        } else if (!value.equalsIgnoreCase("none") && !value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("no")) {
            for (String scope : value.split(",")) {
                if (scope.trim().length() > 0) {
                    scopes.add(scope.trim().toUpperCase());
                }
            }
        }
        // Set even when empty, which turns protection off for the request.
        fusionContext.setScriptProtect(scopes);
        SecurityService security = ServiceFactory.getSecurityService();
        // Only FORM and URL are filtered again here; COOKIE and CGI are not.
        for (String name : new String[] { "FORM", "URL" }) {
            Map scope = fusionContext.pageContext == null ? null : fusionContext.pageContext.getScope(name);
            if (security == null || scope == null || !scopes.contains(name)) {
                continue;
            }
            // Iterates over a copy of the keys because values are replaced during the loop. Only
            // String values are filtered.
            for (Object key : new ArrayList(scope.keySet())) {
                Object v = scope.get(key);
                if (v instanceof String) {
                    scope.put(key, security.crossSiteProtectString((String) v));
                }
            }
        }
    }

    /**
     * The number of queries an application's cache holds (the server's maxcachecount): new caches
     * get it; forceSet gives it to the running ones too.
     */
    public static synchronized void setMaxQueryCount(int count, boolean forceSet) {
        maxQueryCount = count;
        // Without forceSet, running caches keep their size.
        for (int i = 0; forceSet && cacheManager != null && i < cacheManager.getCacheNames().length; i++) {
            cacheManager.getCache(cacheManager.getCacheNames()[i]).getCacheConfiguration().setMaxEntriesLocalHeap(count);
        }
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
        // A missing cache struct or flag means the internal cache.
        return internal == null || Cast._boolean(internal);
    }

    /** The application's own cache (in memory), made at its first use. */
    public static synchronized Cache getDefaultCache(ApplicationScope appScope) {
        if (cacheManager == null) {
            // A single manager, made lazily under the class lock.
            cacheManager = new CacheManager(new Configuration().name("cfapplications"));
        }
        if (maxQueryCount < 0) {
            // The datasource service is asked only if setMaxQueryCount has not set a value.
            maxQueryCount = ((Executive) ServiceFactory.getDataSourceService()).getMaxQueryCount().intValue();
        }
        // The name is lowercased, so applications whose names differ only by case share one cache.
        String name = "app_" + appScope.getName().toLowerCase();
        if (!cacheManager.cacheExists(name)) {
            // Takes the count in force at creation; later changes reach it only through forceSet.
            cacheManager.addCache(new Cache(new CacheConfiguration(name, maxQueryCount)));
        }
        return cacheManager.getCache(name);
    }

    /** The client storage named (the registry) is not one this server can keep client variables in: no registry service runs. */
    public static class ClientStorageException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public final String storage;

        public ClientStorageException(String storage) {
            this.storage = storage;
        }
    }
}
