package coldfusion.runtime;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.PageContext;

/**
 * Keeps the login tables of the server, keyed by security token, and the cookie that carries a
 * request's token.
 */
public class SecurityScopeTracker {

    public static SecurityScopeTracker getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The key under which the current application's security token is kept in the session. */
    public static String getAppSecureCookieName() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The security token the request's cookie carries, or null. */
    public static String getSecurityCookie(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Cookie createSecurityCookie(PageContext pageContext, String token) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setSecurityCookie(PageContext pageContext, Cookie cookie) {
        throw new UnsupportedOperationException("not written yet");
    }

    public SecurityTable getSecurity(String token) {
        throw new UnsupportedOperationException("not written yet");
    }

    public SecurityTable getSecurity(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSecurity(String token, SecurityTable table) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void copySecurityTableIfAbsent(String oldToken, String newToken) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeSecurity(String token) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void logout(PageContext pageContext, String scope) {
        throw new UnsupportedOperationException("not written yet");
    }
}
