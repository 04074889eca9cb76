package coldfusion.tagext.net;

import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.CookieScope;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/**
 * The cfcookie tag: sets a cookie in the COOKIE scope and sends it. expires is a number of days,
 * "now" (the cookie is removed), "never" (30 years) or a date; without it the cookie lasts until
 * the browser closes.
 */
public class CookieTag extends GenericTag {

    /**
     * 30 * 365 days is 946,080,000 seconds, which fits in an int. Leap days are not counted.
     */
    private static final int NEVER = 30 * 365 * 24 * 60 * 60;

    private String name;
    private String value = "";
    private Object expires;
    private String path;
    private String domain;
    private boolean secure;
    private boolean httpOnly;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExpires(Object expires) {
        this.expires = expires;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public int doStartTag() throws JspException {
        ((CookieScope) pageContext.getScope("COOKIE")).setCookie(name, value, maxAge(), path, domain, secure, httpOnly);
        return SKIP_BODY;
    }

    /** The cookie's lifetime in seconds, as expires gives it (-1: until the browser closes). */
    private int maxAge() {
        // -1 asks for a session cookie that lasts until the browser closes.
        if (expires == null) {
            return -1;
        }
        if ("now".equalsIgnoreCase(expires.toString().trim())) {
            // A lifetime of zero removes the cookie.
            return 0;
        }
        if ("never".equalsIgnoreCase(expires.toString().trim())) {
            return NEVER;
        }
        if (CfJspPage.internalIsNumeric(expires)) {
            // Days become seconds. For example, 1.5 gives 129,600.
            return (int) Math.round(Cast._double(expires) * 24 * 60 * 60);
        }
        // seconds rounded up: the cookie expires at the date's second, not the one before
        return (int) Math.max(0, (Cast._Date(expires).getTime() - System.currentTimeMillis() + 999) / 1000);
    }
}
