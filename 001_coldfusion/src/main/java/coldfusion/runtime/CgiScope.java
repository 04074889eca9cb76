/*
 * Exposes CGI-style request variables as a read-only scope whose values are computed on each
 * lookup from the request in the current thread's FusionContext. The fixed names list seeds the
 * cgivars map, which drives enumeration and part of containsName, while resolve does the actual
 * lookup. Lookup first tries a set of names mapped to servlet request calls (some only when
 * SystemInfo reports standalone mode). It then falls back to request headers, request attributes,
 * hyphenated header names and headers without an HTTP_ prefix. Values are passed through the
 * security service's cross-site protection, and a name with no value reads as an empty string.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.Utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public final class CgiScope extends Scope {
    /**
     * Fixed set of names that getNames enumerates and containsName always accepts; size reports
     * its length whether or not each name has a value.
     */
    private static final String[] names = { "AUTH_PASSWORD", "AUTH_TYPE", "AUTH_USER", "CERT_COOKIE", "CERT_FLAGS",
            "CERT_ISSUER", "CERT_KEYSIZE", "CERT_SECRETKEYSIZE", "CERT_SERIALNUMBER", "CERT_SERVER_ISSUER",
            "CERT_SERVER_SUBJECT", "CERT_SUBJECT", "CF_TEMPLATE_PATH", "CONTENT_LENGTH", "CONTENT_TYPE",
            "CONTEXT_PATH", "GATEWAY_INTERFACE", "HTTP_ACCEPT", "HTTP_ACCEPT_ENCODING", "HTTP_ACCEPT_LANGUAGE",
            "HTTP_CONNECTION", "HTTP_COOKIE", "HTTP_HOST", "HTTP_USER_AGENT", "HTTP_REFERER", "HTTP_URL", "HTTPS",
            "HTTPS_KEYSIZE", "HTTPS_SECRETKEYSIZE", "HTTPS_SERVER_ISSUER", "HTTPS_SERVER_SUBJECT", "LOCAL_ADDR",
            "PATH_INFO", "PATH_TRANSLATED", "QUERY_STRING", "REMOTE_ADDR", "REMOTE_HOST", "REMOTE_USER",
            "REQUEST_METHOD", "SCRIPT_NAME", "SERVER_NAME", "SERVER_PORT", "SERVER_PORT_SECURE", "SERVER_PROTOCOL",
            "SERVER_SOFTWARE", "WEB_SERVER_API" };
    /**
     * Maps each listed name to an empty string, filled once in the static block; only its keys are
     * ever read.
     */
    private static Map cgivars;
    /**
     * Cached on the first lookup that reaches the container check; isJRun is set at the same time
     * and reused for every later request.
     */
    private static String serverInfo;

    private static boolean isJRun = false;

    private static String ALL_HTTP_BEGIN = "HTTP_";
    private static String COLON = ":";
    private static String SPACE = " ";
    private static String LINE_FEED = "\n";

    static {
        cgivars = new HashMap(names.length);
        for (int i = 0; i < names.length; i++) {
            cgivars.put(names[i], "");
        }
    }

    /**
     * The scope is read-only, so assigning a CGI variable fails with
     * UnsupportedOperationException.
     */
    protected void bindName(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removing a CGI variable fails the same way.
     */
    protected void unbindName(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null when there is no FusionContext for this thread or when no source yields a
     * value; resolveName turns that null into an empty string.
     */
    private Object resolve(String name) {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null) {
            return null;
        }
        HttpServletRequest request = fc.getRequest();
        ServletContext application = fc.getServletContext();
        Object ret = null;
        // Requires an underscore after the first character; every name mapped below contains one,
        // while HTTPS has none and is checked after this block.
        if (name.indexOf('_') > 0) {
            // The checks are independent ifs compared ignoring case, so a name matches at most one
            // of them and any other name leaves ret null.
            if (name.equalsIgnoreCase("SCRIPT_NAME")) {
                ret = coldfusion.util.Utils.getContextPath(request)
                        + coldfusion.util.Utils.getServletPath(request);
            }

            if (name.equalsIgnoreCase("SERVER_NAME")) {
                ret = request.getServerName();
            }

            if (name.equalsIgnoreCase("SERVER_PORT")) {
                // Port of the local connection that received the request, not the port named in
                // the Host header.
                ret = String.valueOf(request.getLocalPort());
            }

            if (name.equalsIgnoreCase("REMOTE_ADDR")) {
                ret = request.getRemoteAddr();
            }

            if (name.equalsIgnoreCase("LOCAL_ADDR")) {
                ret = request.getLocalAddr();
            }

            if (name.equalsIgnoreCase("REMOTE_HOST")) {
                ret = request.getRemoteHost();
            }

            if (name.equalsIgnoreCase("LOCAL_ADDR")) {
                ret = request.getLocalAddr();
            }

            if (name.equalsIgnoreCase("QUERY_STRING")) {
                ret = coldfusion.util.Utils.getQueryString(request);
            }

            if (name.equalsIgnoreCase("REQUEST_METHOD")) {
                ret = request.getMethod();
            }

            if (name.equalsIgnoreCase("REQUEST_URI")) {
                ret = coldfusion.util.Utils.getRequestURI(request);
            }

            if (name.equalsIgnoreCase("SERVER_PROTOCOL")) {
                ret = request.getProtocol();
            }
            if (name.equalsIgnoreCase("PATH_INFO")) {
                ret = coldfusion.util.Utils.getPathInfo(request);
            }

            if (name.equalsIgnoreCase("PATH_TRANSLATED")) {
                ret = application.getRealPath(request.getServletPath());
            }

            if (name.equalsIgnoreCase("REMOTE_USER")) {
                ret = request.getRemoteUser();
            }

            if (name.equalsIgnoreCase("AUTH_TYPE")) {
                ret = request.getAuthType();
            }

            if (name.equalsIgnoreCase("SERVER_PORT_SECURE")) {
                // Reported as "1" or "0" rather than a boolean.
                ret = request.isSecure() ? "1" : "0";
            }

            if (name.equalsIgnoreCase("CF_TEMPLATE_PATH")) {
                ret = application.getRealPath(request.getServletPath());
            }
            if (name.equalsIgnoreCase("CONTEXT_PATH")) {
                ret = coldfusion.util.Utils.getContextPath(request);
            }

            if (name.equalsIgnoreCase("HTTP_IF_MODIFIED_SINCE")) {
                ret = request.getHeader("If-Modified-Since");
            }

            // In standalone mode these are read from a request attribute of the same name;
            // otherwise ret stays null and the generic header and attribute lookup further down
            // handles them.
            if ((name.equalsIgnoreCase("CERT_COOKIE")
                    || name.equalsIgnoreCase("CERT_FLAGS")
                    || name.equalsIgnoreCase("CERT_ISSUER")
                    || name.equalsIgnoreCase("CERT_SUBJECT")
                    || name.equalsIgnoreCase("HTTPS_KEYSIZE")
                    || name.equalsIgnoreCase("HTTPS_SECRETKEYSIZE")
                    || name.equalsIgnoreCase("HTTPS_SERVER_ISSUER")
                    || name.equalsIgnoreCase("HTTPS_SERVER_SUBJECT")
                    || name.equalsIgnoreCase("SERVER_SOFTWARE")
                    || name.equalsIgnoreCase("GATEWAY_INTERFACE") || name
                    .equalsIgnoreCase("HTTP_URL")) &&
                    coldfusion.server.SystemInfo.isStandalone()) {
                ret = (String) request.getAttribute(name);
            }

            if (name.equalsIgnoreCase("AUTH_USER") && coldfusion.server.SystemInfo.isStandalone()) {
                ret = request.getRemoteUser();
            }

            if (name.equalsIgnoreCase("CERT_KEYSIZE") && coldfusion.server.SystemInfo.isStandalone()) {
                // The CERT_ key-size and server names are aliases that read the matching HTTPS_
                // attribute.
                ret = (String) request.getAttribute("HTTPS_KEYSIZE");
            }

            if (name.equalsIgnoreCase("CERT_SECRETKEYSIZE") && coldfusion.server.SystemInfo.isStandalone()) {
                ret = (String) request.getAttribute("HTTPS_SECRETKEYSIZE");
            }

            if (name.equalsIgnoreCase("CERT_SERVER_ISSUER") && coldfusion.server.SystemInfo.isStandalone()) {
                ret = (String) request.getAttribute("HTTPS_SERVER_ISSUER");
            }

            if (name.equalsIgnoreCase("CERT_SERVER_SUBJECT") && coldfusion.server.SystemInfo.isStandalone()) {
                ret = (String) request.getAttribute("HTTPS_SERVER_SUBJECT");
            }

            // Builds one line per header as HTTP_, upper-cased name, colon, value and a line feed;
            // a header "Accept: text/html" gives "HTTP_ACCEPT:text/html", and hyphens in names are
            // kept, as in "HTTP_USER-AGENT:...". Only the first value of a repeated header is
            // used.
            if (name.equalsIgnoreCase("ALL_HTTP") && coldfusion.server.SystemInfo.isStandalone()) {
                StringBuilder all_headers = new StringBuilder();
                for (Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
                    String key = (String) headerNames.nextElement();
                    all_headers.append(ALL_HTTP_BEGIN);
                    all_headers.append(key.toUpperCase());
                    all_headers.append(COLON);
                    all_headers.append(request.getHeader(key));
                    all_headers.append(LINE_FEED);
                }
                ret = all_headers.toString();
            }
        }

        if (name.equalsIgnoreCase("HTTPS") && coldfusion.server.SystemInfo.isStandalone()) {
            // HTTPS yields "on" or "off", and only in standalone mode.
            ret = request.isSecure() ? "on" : "off";
        }

        if (ret != null) {
            // Apply Auto Script Protect to scope variables before returning
            // from this function. Only differentiate the ret reference case,
            // which is the case where there's a cgi value found in the function.
            // In the case where value is used, auto script protect was already
            // applied to value. Note: auto script protect is only applied if
            // cgi is in the enabled scopes for protection.
            List sciptProtect = fc.getScriptProtect();
            // Values from the mapped names are protected only when the context's script-protect
            // list names CGI; the fallback values below are always protected.
            if (sciptProtect != null && sciptProtect.contains("CGI")) {
                ret = ServiceFactory.getSecurityService().crossSiteProtectString((String) ret);
            }
            return ret;
        }

        // First, look for header
        String value = request.getHeader(name);

        if (value == null) {
            // Then look for attribute
            value = (String) request.getAttribute(name);
        }

        if (value != null) {
            value = ServiceFactory.getSecurityService().crossSiteProtectString(value);
            return value;
        }

        // Reads the container's server info once; its result decides whether the extra header
        // fallbacks below are attempted.
        if (serverInfo == null) {
            serverInfo = application.getServerInfo();
            isJRun = (serverInfo.indexOf("JRun") >= 0);
        }

        // For that container the lookup ends here, skipping the hyphenated and prefix-stripped
        // header forms.
        if (isJRun) {
            return null;
        }
        if (name.indexOf('_') != -1) {
            // Tries the name with underscores turned into hyphens, so "X_FORWARDED_FOR" reads
            // header "X-FORWARDED-FOR".
            value = request.getHeader(name.replace('_', '-'));
            if (value != null) {
                return ServiceFactory.getSecurityService().crossSiteProtectString(value);
            }
        }

        // For names of the form HTTP_XXX, fall back to the header without the prefix
        if (name.length() >= 5 && name.substring(0, 5).equalsIgnoreCase("HTTP_")) {
            // For "HTTP_USER_AGENT" the sequence so far tried "HTTP_USER_AGENT" and
            // "HTTP-USER-AGENT"; here it tries "USER_AGENT" and then "USER-AGENT".
            String sname = name.substring(5);
            value = request.getHeader(sname);
            if (value == null) {
                if (sname.indexOf('_') != -1) {
                    value = request.getHeader(sname.replace('_', '-'));

                }
            }
        }

        return value != null ? ServiceFactory.getSecurityService().crossSiteProtectString(value) : null;
    }

    /**
     * Undefined CGI variables read as empty strings rather than null, so scripts can use any CGI
     * name without a definition check.
     */
    protected Object resolveName(String name) {
        Object resolved = resolve(name);
        return resolved != null ? resolved : "";
    }

    /**
     * Returns the resolved value for the key, not a normalized form of the key; the key is cast to
     * String.
     */
    public Object getCanonicalKey(Object key) {
        return resolveName((String) key);
    }

    protected boolean containsName(String name) {
        // True for any listed name, even when it has no value, and for any unlisted name that
        // resolves to a non-null value; the listed check upper-cases the name, and the mapped
        // names in resolve also ignore case.
        return cgivars.containsKey(name.toUpperCase()) || resolve(name) != null ? true : false;
    }

    /**
     * Enumerates only the fixed names, not the headers or attributes that resolve could also
     * return.
     */
    protected Iterator getNames() {
        return cgivars.keySet().iterator();
    }

    @Override
    public int size() {
        return names.length;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning yields a struct copy via cloneAsStruct, not another live CGI scope.
        return cloneAsStruct();
    }

    @Override
    public void search(ScopeSearchResult searcher) {
        String flatKey = searcher.getCanonicalUnifiedKey();
        // Whether the key is found follows containsName, so a listed name with no value is still
        // reported as found.
        if (containsName(flatKey)) {
            searcher.setFound(true);
            searcher.setResult(get(flatKey));
        } else {
            searcher.setFound(false);
        }
    }
}
