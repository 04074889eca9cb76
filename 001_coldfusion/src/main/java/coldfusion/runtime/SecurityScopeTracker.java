package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Keeps the login tables of the server, keyed by security token, and the cookie that carries a
 * request's token.
 */
public class SecurityScopeTracker {

    private static final SecurityScopeTracker instance = new SecurityScopeTracker();
    /**
     * The cookie and session key is this prefix plus the application name; with no application or
     * no context it is the bare prefix.
     */
    private static final String COOKIE_PREFIX = "CFAUTHORIZATION_";

    /**
     * Concurrent map because requests on many threads look up, add and drop tables at once.
     */
    private final Map<String, SecurityTable> tables = new ConcurrentHashMap<String, SecurityTable>();

    public static SecurityScopeTracker getInstance() {
        return instance;
    }

    /** The key under which the current application's security token is kept in the session. */
    public static String getAppSecureCookieName() {
        FusionContext context = FusionContext.getCurrent();
        String app = context == null ? null : context.getApplicationName();
        return COOKIE_PREFIX + (app == null ? "" : app);
    }

    /** The security token the request's cookie carries, or null. */
    public static String getSecurityCookie(PageContext pageContext) {
        Cookie[] cookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
        String name = getAppSecureCookieName();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            // Names match ignoring case, and the first matching cookie wins.
            if (cookies[i].getName().equalsIgnoreCase(name)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    public static Cookie createSecurityCookie(PageContext pageContext, String token) {
        Cookie cookie = new Cookie(getAppSecureCookieName(), token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        // The Secure flag follows the request, so a cookie set over plain HTTP is also sent back
        // over plain HTTP.
        cookie.setSecure(pageContext.getRequest().isSecure());
        return cookie;
    }

    public static void setSecurityCookie(PageContext pageContext, Cookie cookie) {
        ((HttpServletResponse) pageContext.getResponse()).addCookie(cookie);
    }

    /** The table the token keys; null for none or one idle too long (which is dropped). */
    public SecurityTable getSecurity(String token) {
        SecurityTable table = token == null ? null : tables.get(token);
        // Every lookup restarts the table's idle clock; an expired table is removed here, so it is
        // never returned again.
        if (table != null && !table.touch()) {
            tables.remove(token);
            return null;
        }
        return table;
    }

    /** The table of the token the request's session or cookie carries. */
    public SecurityTable getSecurity(PageContext pageContext) {
        return getSecurity(token(pageContext));
    }

    private static String token(PageContext pageContext) {
        Object scope = pageContext.findAttribute("session");
        // A String under the session key wins over the cookie; a missing or non-String value falls
        // back to the cookie.
        Object token = scope instanceof SessionScope ? ((SessionScope) scope).get(getAppSecureCookieName()) : null;
        return token instanceof String ? (String) token : getSecurityCookie(pageContext);
    }

    public void setSecurity(String token, SecurityTable table) {
        tables.put(token, table);
    }

    public void copySecurityTableIfAbsent(String oldToken, String newToken) {
        SecurityTable table = tables.get(oldToken);
        if (table != null) {
            // An existing table under newToken is kept; otherwise both tokens now refer to the
            // same table object, so changes through one show through the other.
            tables.putIfAbsent(newToken, table);
        }
    }

    public void removeSecurity(String token) {
        tables.remove(token);
    }

    /**
     * Ends the request's login: its table, its token in the auth cache (scope "current", "others"
     * or "all" of the user's logins), the session key and the cookie. With scope "others" only the
     * user's other logins are ended and the request's own login is kept.
     */
    public void logout(PageContext pageContext, String scope) {
        String token = token(pageContext);
        boolean others = "others".equalsIgnoreCase(scope);
        FusionContext context = FusionContext.getCurrent();
        // With "others" the request keeps its own login, so the context's table stays.
        if (context != null && !others) {
            context.setSecureTable(null);
        }
        // With no token, only the context's table is cleared; the auth cache, session and cookie
        // are left alone.
        if (token == null) {
            return;
        }
        if (!others) {
            tables.remove(token);
        }
        SecurityService security = ServiceFactory.getSecurityService();
        if (security != null) {
            security.processLogoutAuth(token, scope);
        }
        if (others) {
            return;
        }
        Object session = pageContext.findAttribute("session");
        if (session instanceof SessionScope) {
            ((SessionScope) session).remove(getAppSecureCookieName());
        }
        // Same name and path "/" as the login cookie, empty value and max age 0, so the browser
        // replaces and deletes it.
        Cookie cookie = createSecurityCookie(pageContext, "");
        cookie.setMaxAge(0);
        setSecurityCookie(pageContext, cookie);
    }
}
