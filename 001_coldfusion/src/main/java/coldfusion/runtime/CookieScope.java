package coldfusion.runtime;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The COOKIE scope: the cookies of the request by name. A value set in it (cookie.x = 2, or
 * cfcookie) goes to the client too, in a Set-Cookie header of the response. Values are sent
 * URL-encoded (UTF-8) and decoded when read.
 */
public class CookieScope extends LocalScope {

    private final HttpServletResponse response;

    public CookieScope(HttpServletRequest request, HttpServletResponse response) {
        this.response = response;
        Cookie[] cookies = request.getCookies();
        // getCookies is null when the request has no cookies.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            String value = cookies[i].getValue();
            try {
                // URLDecoder reads both '+' and %20 as a space, so values sent by setCookie come
                // back unchanged.
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // not URL-encoded (a stray %): the value as it came
            }
            // The scope holds the decoded value.
            putInternal(cookies[i].getName(), value);
        }
    }

    /** Sets the cookie for the whole site until the browser closes. */
    public Object put(Object key, Object value) {
        // Returns the previous value as Map.put does, or null.
        Object old = resolveName(key.toString());
        setCookie(key.toString(), Cast._String(value), -1, null, null, false, false);
        return old;
    }

    /**
     * Sets the cookie here and sends it: maxAge in seconds (-1: until the browser closes, 0:
     * removes it); path "/" and the request's host unless given.
     */
    public void setCookie(String name, String value, int maxAge, String path, String domain, boolean secure, boolean httpOnly) {
        // URLEncoder writes a space as '+', which is sent as %20: "a b&c" goes out as a%20b%26c.
        Cookie cookie = new Cookie(name, URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
        cookie.setMaxAge(maxAge);
        cookie.setPath(path == null ? "/" : path);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setSecure(secure);
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
        // The scope keeps the unencoded value, the same form a later request reads.
        putInternal(name, value);
    }
}
