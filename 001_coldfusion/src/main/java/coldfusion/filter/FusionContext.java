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

    public FusionContext() {
    }

    /** The context of the current thread. */
    public static FusionContext getCurrent() {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public byte[] getRequestContent() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getRealPath(String path, boolean useMappings) {
        throw new UnsupportedOperationException("not written yet");
    }

    public AppHelper getAppHelper() {
        return appHelper;
    }

    public void setAppHelper(AppHelper appHelper) {
        this.appHelper = appHelper;
    }

    public String getApplicationName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setApplicationEventEnableStatus(boolean enabled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setApplicationToken(String token) {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSecureUsername() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSecurePassword() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSecureTable(SecurityTable table) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isAdminAPI() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCFClientCall() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isSecureJSON() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSecureJSONPrefix() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isMemberFuncCallInProcess() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getRestServiceName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setRestCustomResponse(Map response) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets whether mappings resolve paths; returns the previous setting. */
    public boolean setUseMappings(boolean useMappings) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getWsClientId() {
        throw new UnsupportedOperationException("not written yet");
    }
}
