package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.BufferedHttpServletRequestWrapper;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.SecurityTable;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of the request the current thread serves: request, response, page context, scopes.
 */
public class FusionContext {

    public NeoPageContext pageContext;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext application;
    public FormScope formScope;
    /** The name under which the running function was called. */
    public String methodCalledName;

    private AppHelper appHelper;
    private String pagePath;
    private Map ormSession;
    private Object currentSerializedData;

    /**
     * One context per thread. A pooled thread keeps its value until setCurrent(null) removes it.
     */
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    private BufferedHttpServletRequestWrapper bufferedRequest;
    private byte[] requestContent;
    private String applicationName;
    private String applicationToken;
    /**
     * Application events are on until setApplicationEventEnableStatus(false).
     */
    private boolean applicationEventsEnabled = true;
    private List scriptProtect;
    private SecurityTable secureTable;
    private boolean adminAPI;
    private boolean cfClientCall;
    private boolean secureJSON;
    private String secureJSONPrefix = "";
    private boolean memberFuncCallInProcess;
    private String restServiceName;
    private Map restCustomResponse;
    private boolean useMappings = true;
    private String wsClientId;

    public FusionContext() {
    }

    /** The context of the current thread. */
    public static FusionContext getCurrent() {
        return current.get();
    }

    /** Makes fc the context of the current thread (null to clear it); returns the previous one. */
    public static FusionContext setCurrent(FusionContext fc) {
        // Returning the previous context lets a caller restore it: prev = setCurrent(fc); try
        // {...} finally { setCurrent(prev); }.
        FusionContext previous = current.get();
        if (fc == null) {
            current.remove();
        } else {
            current.set(fc);
        }
        return previous;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ServletContext getServletContext() {
        return application;
    }

    /** The request with its body kept, so that it can be read more than once. */
    public BufferedHttpServletRequestWrapper getBufferedRequest() {
        // Made once and then reused. A request that is already a wrapper is not wrapped twice;
        // with no request the result is null.
        if (bufferedRequest == null && request != null) {
            bufferedRequest = request instanceof BufferedHttpServletRequestWrapper
                    ? (BufferedHttpServletRequestWrapper) request
                    : new BufferedHttpServletRequestWrapper(request);
        }
        return bufferedRequest;
    }

    public byte[] getRequestContent() {
        // The body is read once and the same array is returned afterwards. A read failure becomes
        // the unchecked NeoException.
        if (requestContent == null && request != null) {
            try {
                requestContent = getBufferedRequest().getContent();
            } catch (java.io.IOException e) {
                throw new coldfusion.runtime.NeoException(e);
            }
        }
        return requestContent;
    }

    /**
     * Fills the form scope from the request's body (fields, uploaded files), decodes its special
     * fields and checks its validation fields (FormValidationException).
     */
    public void fillFormScope() throws java.io.IOException {
        // Multipart parts come first, then plain fields, then special-field decoding. Validation
        // runs last, on the filled and decoded scope.
        formScope.fillMultipart(request);
        formScope.fillForm(request, application);
        formScope.processSpecialFields();
        FormScope.reProcessFormScope();
        formScope.processServerSideValidation();
    }

    public String getRealPath(String path, boolean useMappings) {
        // A path with a leading slash is taken from the web root, any other from the folder of
        // the running page.
        if (path.startsWith("/") || path.startsWith("\\")) {
            // getRealPath can return null where the container has no file path for it; the path is
            // then taken as an absolute file path.
            String real = application == null ? null : application.getRealPath(path);
            return real != null ? real : new java.io.File(path).getAbsolutePath();
        }
        // With page /www/app/index.cfm, "img/a.png" gives /www/app/img/a.png. With no page path
        // the working directory is used.
        java.io.File dir = pagePath == null ? new java.io.File(".") : new java.io.File(pagePath).getParentFile();
        return new java.io.File(dir, path).getAbsolutePath();
    }

    public AppHelper getAppHelper() {
        return appHelper;
    }

    public void setAppHelper(AppHelper appHelper) {
        this.appHelper = appHelper;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationEventEnableStatus(boolean enabled) {
        applicationEventsEnabled = enabled;
    }

    /** The name of the application the request runs in (cfapplication, Application.cfc). */
    public void setApplicationName(String name) {
        applicationName = name;
    }

    /** The application token of the request's login (cflogin's applicationtoken; null: the application's name). */
    public void setApplicationToken(String token) {
        applicationToken = token;
    }

    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public Map getORMSession() {
        return ormSession;
    }

    public void setORMSession(Map ormSession) {
        this.ormSession = ormSession;
    }

    public Object getCurrentSerializedData() {
        return currentSerializedData;
    }

    public void setCurrentSerializedData(Object data) {
        this.currentSerializedData = data;
    }

    public List getScriptProtect() {
        return scriptProtect;
    }

    /** The scopes (upper-case names: FORM, URL, CGI...) whose values get cross-site script protection. */
    public void setScriptProtect(List scopes) {
        scriptProtect = scopes;
    }

    public String getSecureUsername() {
        // Both user name and password are null until a security table is set.
        return secureTable == null ? null : secureTable.getUserName();
    }

    public String getSecurePassword() {
        return secureTable == null ? null : secureTable.getPassword();
    }

    public SecurityTable getSecureTable() {
        return secureTable;
    }

    public void setSecureTable(SecurityTable table) {
        secureTable = table;
    }

    public boolean isAdminAPI() {
        return adminAPI;
    }

    public boolean isCFClientCall() {
        return cfClientCall;
    }

    public boolean isSecureJSON() {
        return secureJSON;
    }

    public String getSecureJSONPrefix() {
        return secureJSONPrefix;
    }

    /** The application's secureJSON setting and prefix for this request. */
    public void setSecureJSON(boolean secure, String prefix) {
        secureJSON = secure;
        secureJSONPrefix = prefix;
    }

    public boolean isMemberFuncCallInProcess() {
        return memberFuncCallInProcess;
    }

    public String getRestServiceName() {
        return restServiceName;
    }

    public void setRestServiceName(String name) {
        restServiceName = name;
    }

    public void setRestCustomResponse(Map response) {
        restCustomResponse = response;
    }

    /** The response RestSetResponse asked for (status, content, headers); null when none. */
    public Map getRestCustomResponse() {
        return restCustomResponse;
    }

    /** Sets whether mappings resolve paths; returns the previous setting. */
    public boolean setUseMappings(boolean useMappings) {
        // Returning the previous setting lets a caller restore it when done.
        boolean previous = this.useMappings;
        this.useMappings = useMappings;
        return previous;
    }

    public String getWsClientId() {
        return wsClientId;
    }

    /** The websocket client whose message the thread carries out (WSSendMessage answers it). */
    public void setWsClientId(String wsClientId) {
        this.wsClientId = wsClientId;
    }
}
