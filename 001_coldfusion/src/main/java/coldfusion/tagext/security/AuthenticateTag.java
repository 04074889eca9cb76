/*
 * Authenticates the current request for a login tag. doStartTag looks for credentials in a fixed
 * order: the j_username and j_password page attributes, the context's secure username and
 * password, a key stored in the session, the security cookie, and finally the HTTP Authorization
 * header. It returns 0 to skip the body when a SecurityTable is already known. Otherwise it
 * returns 1 so the body runs, with any name and password exposed as cflogin.name and
 * cflogin.password; the body may then supply roles through setRoles. doEndTag either attaches the
 * table and stores its token in the session or a cookie, or logs the current user out, and cleanup
 * resets all per-use fields on release and doFinally.
 */
package coldfusion.tagext.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.wddx.Base64Encoder;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class AuthenticateTag
        extends GenericTag
        implements TryCatchFinally {
    /**
     * Scheme names are uppercase because the header is upper-cased before prefix matching.
     */
    private static final String NTLM = "NTLM";
    private static final String NEGOTIATE = "NEGOTIATE";
    private static final String BASIC = "BASIC";
    private static final long serialVersionUID = 1L;
    private Scope _sessionScope;
    private Scope _applicationScope;
    private SecurityTable _secTab;
    private SecurityScopeTracker _securityScopeTracker = null;
    private String _auth;
    private String _name;
    private String _password;
    private String _domain;
    /**
     * Null means getApplicationToken falls back to the context's application name.
     */
    private String _appToken = null;
    /**
     * When true, setupSecurityContext builds a new token instead of reusing _auth.
     */
    private boolean credenialsUpdated = false;
    /**
     * Milliseconds; the default of 1800000 is 30 minutes, and setIdleTimeOut replaces it from a
     * value in seconds.
     */
    private long _maxInactiveInterval = 1800000L;
    /**
     * Set when the header names Negotiate or NTLM; createAuthToken then passes true as its fourth
     * argument.
     */
    private boolean _isNTLM = false;
    private boolean useBasicAuth = true;
    private boolean isAdminAPI = false;
    private boolean allowConcurrent = true;
    private static final String tokenSeparator = "\r";

    public void release() {
        super.release();
        cleanup();
    }

    private void cleanup() {
        this.credenialsUpdated = false;
        this._auth = null;
        this._name = null;
        this._password = null;
        this._domain = null;
        this._appToken = null;
        this._maxInactiveInterval = 1800000L;
        this._secTab = null;
        this._isNTLM = false;
        this.useBasicAuth = true;
        this.isAdminAPI = false;
        this.allowConcurrent = true;
    }

    public int doStartTag() {
        // The tracker is fetched on each start, so doEndTag depends on doStartTag having run
        // first.
        this._securityScopeTracker = SecurityScopeTracker.getInstance();
        String auth = null;
        this._sessionScope = ((Scope) this.pageContext.findAttribute("session"));
        this._applicationScope = ((Scope) this.pageContext.findAttribute("application"));

        FusionContext ctx = FusionContext.getCurrent();
        ctx.setApplicationToken(this._appToken);
        SecurityService securityService = ServiceFactory.getSecurityService();
        this.isAdminAPI = ctx.isAdminAPI();


        // Under the admin API only the security service's state counts: the body is skipped if it
        // already has a table and run otherwise.
        if (this.isAdminAPI) {
            this._secTab = securityService.getSecurityState();
            if (this._secTab != null) {
                return 0;
            }

            return 1;
        }
        String username;
        String password;
        if (auth == null) {
            username = (String) this.pageContext.findAttribute("j_username");
            password = (String) this.pageContext.findAttribute("j_password");
            if (username != null) {
                if (password == null) {
                    password = "";
                }
                // A token is created here, but _secTab stays null, so the body still runs with
                // these credentials.
                auth = securityService.createAuthToken(username, getApplicationToken(), password, false, this.allowConcurrent);
                this._auth = auth;
                setName(username);
                setPassword(password);

            }
            username = null;
            password = null;
        }
        if (auth == null) {
            username = this.fContext.getSecureUsername();
            password = this.fContext.getSecurePassword();
            // Either value alone is enough; the missing one becomes an empty string.
            if ((username != null) || (password != null)) {
                if (username == null) {
                    username = "";
                }
                if (password == null) {
                    password = "";
                }
                auth = securityService.createAuthToken(username, getApplicationToken(), password, false, this.allowConcurrent);
                setName(username);
                setPassword(password);
                this._auth = auth;
                username = null;
                password = null;
            }
        }

        // The session is consulted only when both scopes are the concrete types and the
        // application is set to keep login keys in the session.
        if ((auth == null) && storeSecurityKeyInSession()) {
            auth = (String) this._sessionScope.get(SecurityScopeTracker.getAppSecureCookieName());
            if (auth != null) this._secTab = this._securityScopeTracker.getSecurity(auth);
        }

        if (auth == null) {
            auth = SecurityScopeTracker.getSecurityCookie(this.pageContext);
            if (auth != null) this._secTab = this._securityScopeTracker.getSecurity(auth);
        }


        String prevAuth;

        // The header is read only when no token was found, or an empty token has no table, and
        // basic auth is enabled; prevAuth restores the empty token if the header is absent.
        if (((auth == null) || (((auth.length() == 0) && (this._secTab == null)))) && (useBasicAuth)) {
            prevAuth = auth;
            auth = this.request.getHeader("authorization");
            if (auth == null)
                auth = prevAuth;
            else {
                // For "Basic dXNlcjpwdw==", index is 5 and aString is "Basic".
                int index = auth.indexOf(" ");
                String aString = "";
                boolean hasspace = true;
                if (index != -1) {
                    aString = auth.substring(0, index);
                } else {
                    // no space after the scheme name: detect the scheme by its prefix
                    hasspace = false;
                    // Without a space, for example "BASICxyz", the known prefix sets index to 5,
                    // so the encoded part later taken by substring(index) is "xyz"; an unknown
                    // scheme leaves index at -1.
                    String upperAuth = auth.toUpperCase();
                    if (upperAuth.startsWith(BASIC)) {
                        index = BASIC.length();
                    } else if (upperAuth.startsWith(NEGOTIATE)) {
                        index = NEGOTIATE.length();
                    } else if (upperAuth.startsWith(NTLM)) {
                        index = NTLM.length();
                    }
                    if (index != -1) {
                        aString = auth.substring(0, index);
                    }
                }
                try {
                    username = null;
                    password = null;
                    if ((index != -1) && (aString.equalsIgnoreCase(BASIC))) {
                        debug("logintag: BASIC AUTH");
                        if (hasspace) {
                            auth = auth.substring(index + 1);
                        } else {
                            auth = auth.substring(index);
                        }
                        // decodeBase64 returns digest strings unchanged, and isDigest then routes
                        // them to the remote user.
                        auth = decodeBase64(auth);
                        // The username ends at the first colon of the decoded text and everything
                        // after it is taken as the password.
                        int index1 = auth.indexOf(":");
                        // Decoded "user:pw" gives "user" and "pw"; "a:b:c" gives "a" and "b:c";
                        // with no colon both stay null when the token is created.
                        if (index1 != -1) {
                            if (!isDigest(auth)) {
                                username = auth.substring(0, index1);
                                password = auth.substring(index1 + 1);
                            } else {
                                // For a digest string the container's remote user is the name, and
                                // the password stays null.
                                username = this.request.getRemoteUser();
                            }
                        }
                        auth = securityService.createAuthToken(username, getApplicationToken(), password, false, this.allowConcurrent);
                        this._auth = auth;
                        // If the tracker already knows this token, _secTab is set and the body
                        // will be skipped.
                        this._secTab = this._securityScopeTracker.getSecurity(auth);
                        setName(username);
                        setPassword(password);
                        username = null;
                        password = null;
                    } else if ((index != -1) && ((aString.equalsIgnoreCase(NEGOTIATE)) || (aString.equalsIgnoreCase(NTLM)))) {
                        debug("login tag: DIGEST AUTH or NTLM");
                        // Negotiate or NTLM yields no token here; the body runs, and later token
                        // creation is flagged as NTLM.
                        auth = null;
                        this._isNTLM = true;
                    } else {
                        auth = null;
                    }
                } catch (Exception e) {
                    auth = null;
                }
            }
        }
        if (auth == null) {
            CFLogs.SERVER_LOG.debug("no auth info found, executing cflogin...");
            return 1;
        }
        // A known table skips the body, and doEndTag then applies it.
        if (this._secTab != null) {
            return 0;
        }
        if (auth != null) {
            // A token without a table and with no name or password yet, such as one from a stale
            // cookie, is parsed back into credentials for the body.
            if ((auth.length() > 0) && (this._name == null) && (this._password == null)) {
                CFLogs.SERVER_LOG.debug("auth:[****], apptoken:[" + getApplicationToken() + "]");
                parseAuthUpdate(auth, securityService);
            }
            if (this._name != null) {
                debug("logintag/username:" + this._name);
                debug("logintag/password:****");
                this.pageContext.setAttribute("cflogin.name", this._name);
                this.pageContext.setAttribute("cflogin.password", this._password);
            }
        }
        debug("unknown auth info found, executing cflogin...: " + this.pageContext.getAttribute("cflogin"));
        return 1;
    }

    /**
     * The service fills a two-element array of name and password; a null or shorter result leaves
     * the fields untouched.
     */
    private void parseAuthUpdate(String auth, SecurityService securityService) {
        String username = null;
        String password = null;
        String[] usernamePassword = {username, password};
        usernamePassword = securityService.parseAuthInfo(auth, usernamePassword);
        if ((usernamePassword == null) || (usernamePassword.length < 2))
            return;
        username = usernamePassword[0];
        password = usernamePassword[1];
        // An empty or missing name falls back to the container's remote user.
        if ((username == null) || ((username != null) && (username.isEmpty()))) {
            username = this.request.getRemoteUser();
        }

        setName(username);
        setPassword(password);
        this._auth = auth;
    }


    /**
     * Called by the login body; a non-null table here makes doEndTag log the user in instead of
     * out.
     */
    protected void setRoles(SecurityTable roles) {
        this._secTab = roles;
    }

    protected void setName(String name) {
        this._name = name;
    }

    protected void setPassword(String pwd) {
        this._password = pwd;
    }

    protected String getPassword() {
        return this._password;
    }

    protected String getName() {
        return this._name;
    }

    /**
     * Marks the credentials as changed so setupSecurityContext creates a fresh token.
     */
    protected void setCredentialsUpdated(boolean flag) {
        this.credenialsUpdated = true;
    }

    /**
     * Seconds to milliseconds: 600 becomes 600000.
     */
    public void setIdleTimeOut(long idle) {
        this._maxInactiveInterval = idle * 1000L;
    }

    public void setUseBasicAuth(boolean setUseBasicAuth) {
        this.useBasicAuth = setUseBasicAuth;
    }

    public void setAllowConcurrent(boolean allowConcurrent) {
        this.allowConcurrent = allowConcurrent;
    }

    public boolean isAllowConcurrent() {
        return this.allowConcurrent;
    }

    public void setApplicationToken(String token) {
        this._appToken = token;
    }

    private String getApplicationToken() {
        return this._appToken != null ? this._appToken : this.fContext.getApplicationName();
    }

    public void setCookieDomain(String domain) {
        this._domain = domain;
    }

    /**
     * Builds a token from the current name, password and application token; the fourth argument is
     * true only for the NTLM or Negotiate path.
     */
    private String createAuthToken() {
        String appName = getApplicationToken();
        SecurityService securityService = ServiceFactory.getSecurityService();

        String encrypToken;
        if (!this._isNTLM) {
            encrypToken = securityService.createAuthToken(this._name, appName, this._password, false, this.allowConcurrent);
        } else {
            encrypToken = securityService.createAuthToken(this._name, appName, this._password, true, this.allowConcurrent);
        }
        return encrypToken;
    }

    /**
     * The domain is applied only when setCookieDomain supplied one.
     */
    private void setCFAuthorizationCookie(String token) {
        Cookie cook = SecurityScopeTracker.createSecurityCookie(this.pageContext, token);
        if (this._domain != null) {
            cook.setDomain(this._domain);
        }
        SecurityScopeTracker.setSecurityCookie(this.pageContext, cook);
    }

    private boolean isDigest(String str) {
        return str.endsWith(":DIGEST-NTLM");
    }

    /**
     * The bytes are read as UTF-8, falling back to the platform default charset if that encoding
     * is unsupported.
     */
    private String decodeBase64(String str) {
        if (isDigest(str)) return str;
        String sr;
        try {
            sr = new String(Base64Encoder.decode(str), "utf-8");
        } catch (UnsupportedEncodingException e) {
            sr = new String(Base64Encoder.decode(str));
        }
        return sr;
    }

    private boolean storeSecurityKeyInSession() {
        boolean rc = false;
        if ((this._sessionScope instanceof SessionScope) && (this._applicationScope instanceof ApplicationScope) && (((ApplicationScope) this._applicationScope).getStoreloginCredentialInSession())) {
            rc = true;
        }
        return rc;
    }

    /**
     * Reuses the token from doStartTag unless credentials changed or it is null or empty,
     * registers the table under it, then stores it in either the session or the security cookie.
     */
    private void setupSecurityContext(SecurityTable table) {
        String securityToken = this._auth;
        if ((this.credenialsUpdated) || (securityToken == null) || ((securityToken != null) && (securityToken.length() == 0))) {
            securityToken = createAuthToken();
        }
        this._securityScopeTracker.setSecurity(securityToken, table);
        if (storeSecurityKeyInSession()) {
            this._sessionScope.put(SecurityScopeTracker.getAppSecureCookieName(), securityToken);
            // The table's idle limit is set one unit past the session's own interval.
            table.setMaxInactiveInterval(((SessionScope) this._sessionScope).getMaxInactiveInterval() + 1L);
        } else {
            setCFAuthorizationCookie(securityToken);
        }
    }

    /**
     * Returns 6, the JSP value for evaluating the rest of the page, whether login succeeded or
     * not.
     */
    public int doEndTag() {
        try {
            if (this._secTab != null) {
                if (this.isAdminAPI) {
                    // Admin API logins mark the security service as authenticated with this table.
                    ServiceFactory.getSecurityService().setAuthenticated(true, this._secTab);
                } else {
                    // The application token and idle limit must be set before the table is
                    // attached to the context.
                    this._secTab.setAppToken(getApplicationToken());
                    long inactiveInterval = this._maxInactiveInterval;
                    this._secTab.setMaxInactiveInterval(inactiveInterval);
                    this.fContext.setSecureTable(this._secTab);
                    // Only a non-empty name leads to a stored token; otherwise the table is
                    // attached to this request's context only.
                    if ((this._name != null) && (this._name.length() > 0)) {
                        setupSecurityContext(this._secTab);
                    }
                }
            } else {
                // With no table from the start tag or the body, the current login is removed.
                this._securityScopeTracker.logout(this.pageContext, "current");
            }
        } finally {
            // Runs even on failure so the cflogin attribute never outlives the tag.
            this.pageContext.removeAttribute("cflogin");
        }

        return 6;
    }


    /**
     * Resets all per-use fields after the tag finishes, even after an exception.
     */
    public void doFinally() {
        super.doFinally();
        cleanup();
    }

    @Override
    public void doCatch(Throwable throwable) throws Throwable {
        throw throwable;
    }
}
