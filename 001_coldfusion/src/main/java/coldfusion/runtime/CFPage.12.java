package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.security.SecurityUtils;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceFactory;
import coldfusion.store.StoreService;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.lang.ThreadTag;
import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.StackTraceUtils;
import coldfusion.util.Utils;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public abstract class CFPage extends CfJspPage {

    public static class InvalidSortingCriteriaException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class InvalidWriteBodyUsageException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Keeps the rejected status value exactly as given, not a converted number.
     */
    public static class InvalidHTTPStatusException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public Object statusCode = null;
        public InvalidHTTPStatusException(Object status) {
            statusCode = status;
        }
    }

    public static class HTTPStatusNotSpecifiedException extends ExpressionException {
        private static final long serialVersionUID = 1L;
    }

    public static class InvalidBinaryValueException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String bVal;
        InvalidBinaryValueException(String bVal) {
            this.bVal = bVal;
        }
    }

    public static class InvalidVariableNameException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String sVal;
        public String function;
        InvalidVariableNameException(String sVal, String function) {
            this.sVal = sVal;
            this.function = function;
        }
    }


    public static class InvalidGatewaySpecifiedException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String gateway = null;
        public InvalidGatewaySpecifiedException(String gateway) {
            this.gateway = gateway;
        }
    }

    public static class InvalidPortException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String port = null;
        public InvalidPortException(String port) {
            this.port = port;
        }
    }
    
    public final void TransactionCommit() {
        RequestMonitorEventProcessor.onFunctionStart("transactionCommit");
        TransactionTag.callScriptMethod("COMMIT", null);
        RequestMonitorEventProcessor.onFunctionEnd("transactionCommit");
    }
    
    /**
     * Passes null as the savepoint; the one-argument overload forwards a named savepoint instead.
     */
    public final void TransactionRollback() {
    	RequestMonitorEventProcessor.onFunctionStart("transactionRollback");
        TransactionTag.callScriptMethod("ROLLBACK", null);
        RequestMonitorEventProcessor.onFunctionEnd("transactionRollback");
    }
    
    
    public final void TransactionRollback(String savepoint) {
    	RequestMonitorEventProcessor.onFunctionStart("transactionRollback(savepoint)");
        TransactionTag.callScriptMethod("ROLLBACK", savepoint);
        RequestMonitorEventProcessor.onFunctionEnd("transactionRollback(savepoint)");
    }
    
    public final void TransactionSetSavepoint(String savepoint) {
    	RequestMonitorEventProcessor.onFunctionStart("transactionSetSavepoint");
        TransactionTag.callScriptMethod("SETSAVEPOINT", savepoint);
        RequestMonitorEventProcessor.onFunctionEnd("transactionSetSavepoint");
    }

    public final void ThreadTerminate(String arg) {
    	RequestMonitorEventProcessor.onFunctionStart("threadTerminate");
        ThreadTag.threadTerminate(arg);
        RequestMonitorEventProcessor.onFunctionEnd("threadTerminate");
    }
    
    /**
     * Passes a null name and a 0 timeout to ThreadTag.threadJoin; the overloads differ only in
     * which of these two they supply.
     */
    public final void ThreadJoin() {
    	RequestMonitorEventProcessor.onFunctionStart("threadJoin");
        ThreadTag.threadJoin(null, 0);
        RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
    }
    
    public final void ThreadJoin(String arg) {
    	RequestMonitorEventProcessor.onFunctionStart("threadJoin");
        ThreadTag.threadJoin(arg, 0);
        RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
    }
    
    public final void ThreadJoin(String arg, long timeout) {
    	RequestMonitorEventProcessor.onFunctionStart("threadJoin");
        ThreadTag.threadJoin(arg, timeout);
        RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
    }

    /**
     * Stops the application named by the current request's context, not one chosen by the caller.
     */
    public final void ApplicationStop() {
        ApplicationScopeTracker.stopApplication(FusionContext.getCurrent().getApplicationName());
    }

    public void SessionRotate() {
        SecurityUtils.sessionRotate();
    }

    public final void SessionInvalidate() {
        SecurityUtils.sessionInvalidate();
    }
    
    public Struct SessionGetMetadata() {
        return SecurityUtils.getSessionMetadata();
    }
    
    public String CSRFGenerateToken() {
        return CSRFGenerateToken("", false);
    }

    public String CSRFGenerateToken(String key) {
        return CSRFGenerateToken(key, false);
    }

    public String CSRFGenerateToken(String key, boolean forceNew) {
        return SecurityUtils.generateCSRFToken(key, forceNew);
    }

    public boolean CSRFVerifyToken(String token) {
        return CSRFVerifyToken(token, "");
    }

    public boolean CSRFVerifyToken(String token, String key) {
        return SecurityUtils.verifyCSRFToken(token, key);
    }
    
    public void StoreSetACL(String url,Object acl) {
        StoreService.setAccessControlList(url, acl);
    }
    public Object StoreGetACL(String url) {
        return StoreService.getAccessControlList(url);
    }
    public void StoreAddACL(String url,Object acl) {
        StoreService.addAccessControlList(url, acl);
    }
    
    public void StoreSetMetadata(String url,Map metaData) {
        StoreService.setMetadata(url, metaData);
    }
    public Map StoreGetMetadata(String url) {
        return StoreService.getMetadata(url);
    }
    
    public Object invoke(Object component, String methodname) throws Throwable {
        return invoke(component, methodname, null);
    }
    
    /**
     * Dispatches one call by the shape of its inputs. A null or empty component means methodname
     * names a function stored as a page attribute, and it is called as a UDF bound to this page. A
     * String component is resolved to a component proxy, and anything else is used as the target
     * itself. Arguments are named when given as a Map and positional when given as a List or
     * array; null becomes an empty positional list.
     */
    public Object invoke(Object component, String methodname, Object args) throws Throwable {
        RequestMonitorEventProcessor.onFunctionStart("Invoke");
        Object object = null;
        Object result = null;
        boolean isUdf = false;
        if ((component == null) || ("".equals(component))) {
            object = pageContext.getAttribute(methodname);
            isUdf = true;
        } else if (component instanceof String) {
            object = ComponentProxyFactory.getProxy((String)component, pageContext, importList, null);
        } else {
            object = component;
        }
        if (args == null) {
            args = new Object[] {};
        } else if (args instanceof List) {
            args = ((List)args).toArray();
        }
        // An args value that is neither a Map, a List nor an Object array matches neither branch,
        // so nothing is called and null is returned.
        if (args instanceof java.util.Map) {
            if (isUdf) {
                result = _invokeUDF(object, methodname, this, (Map)args);
            } else {
                result = _invoke(object, methodname, (Map)args);
            }
        } else if (args instanceof Object[]) {
            if (isUdf) {
                result = _invokeUDF(object, methodname, this, (Object[])args);
            } else {
                result = _invoke(object, methodname, (Object[])args);
            }
        }
        // Only reached when the call returns normally; a thrown Throwable skips the end event, as
        // in the other monitored wrappers in this class.
        RequestMonitorEventProcessor.onFunctionEnd("Invoke");
        return result;
    }
    
    public Object _createObject(String s, Object[] args) throws ClassNotFoundException, Throwable {
        return ___createObjectInternal(s, args);
    }

    public Object _createObject(String s, Map args) throws ClassNotFoundException, Throwable {
        return ___createObjectInternal(s, args);
    }    
    
    public Object ___createObjectInternal(String s, Object args) throws ClassNotFoundException, Throwable {
        Object object = ComponentProxyFactory.getProxy(s, pageContext, importList, null);
        TemplateProxy templateproxy = (TemplateProxy) object;
        // Set the importList
        templateproxy.setImportList(importList);
        // get the metadata
        Map attributes = (Map)templateproxy.getMetadata();
        // get provided init method
        String initmethod = ((String)attributes.get("initmethod"));
        Object retObj = null;
        // The component's own INIT is used only when the metadata names no initmethod and INIT
        // resolves to a UDFMethod, so a non-function INIT value does not count.
        if ((initmethod == null) && ((templateproxy.get("INIT") instanceof UDFMethod))) {
            initmethod = "INIT";
        }
        // Runs before the init method or auto constructor, so those calls see initialized
        // properties.
        templateproxy.initProperties();

        // if init method is provided , invoke it
        // else invoke auto constructor when arguments are given.
        if (initmethod != null) {
            if (args instanceof Map) {
                retObj = templateproxy.invoke(initmethod, (Map)args, pageContext);
            } else {
                // When an init method exists but args is null, null is passed on as the positional
                // argument array.
                retObj = templateproxy.invoke(initmethod, (Object[])args, pageContext);
            }
        } else if (args != null) {
            // The auto constructor runs only when no init method was found and arguments were
            // supplied. With neither, the proxy is returned with only its properties initialized.
            templateproxy.invokeAutoConstructor(args, pageContext);
        }
        // A non-null init result replaces the proxy as the returned object; an init that returns
        // nothing yields the proxy itself.
        if (retObj != null) {
            return retObj;
        } else {
            return templateproxy;
        }
    }
    
    /**
     * coldfusion function GetApplicationMetadata() returns the application's
     * metadata as a struct, or an empty struct when there is none.
     * @return User defined application settings as a struct.
     */
    public coldfusion.runtime.Struct GetApplicationMetadata(){
        RequestMonitorEventProcessor.onFunctionStart("GetApplicationMetaData");
        FusionContext fctx = FusionContext.getCurrent();
        coldfusion.runtime.AppHelper ahelper = fctx.getAppHelper();
        coldfusion.runtime.Struct appmeta = null;
        if(ahelper != null){
          appmeta = ahelper.getApplicationMetaData();
        }
        // Never returns null: a missing helper or missing metadata yields a new empty Struct on
        // each call.
        if(appmeta == null){
          appmeta  = new coldfusion.runtime.Struct();
        }
        RequestMonitorEventProcessor.onFunctionEnd("GetApplicationMetaData");
        return appmeta;
    }


    /**
     * Method will return List which stores the current thread's call stack
     * converted to the CF form.
     */
    public List CallStackGet() {
        RequestMonitorEventProcessor.onFunctionStart("CallStackGet");
        List mystack = StackTraceUtils.java2cfStack(Thread.currentThread().getStackTrace());
        RequestMonitorEventProcessor.onFunctionEnd("CallStackGet");
        return mystack;
    }

    /**
     * Method will write call stack to the browser
     */
    public void CallStackDump() throws IOException {
        CallStackDump("browser");
    }

    /**
     * Method will write call stack to the browser, the console or a file
     */
    public void CallStackDump(String output) throws IOException {
        // The target is trimmed and matched case-insensitively. Any value other than browser or
        // console is treated as a file path: it is verified, resolved against the page and
        // appended to. A null output throws NullPointerException.
        RequestMonitorEventProcessor.onFunctionStart("CallStackDump");
        String out = output.trim();
        String result = "";
        List mystack = StackTraceUtils.java2cfStringStack(Thread.currentThread().getStackTrace());
        for (int i = 0; i < mystack.size(); i++) {
            // Every frame is followed by a newline, so three frames give three lines plus a
            // trailing newline.
            result = result.concat((String)mystack.get(i)).concat("\n");
        }
        if (out.equalsIgnoreCase("browser")) {
            JspWriter outWriter = pageContext.getOut();
            // On a CFOutput writer, output is switched on for the dump and switched off
            // afterwards.
            if (outWriter instanceof CFOutput)
                ((CFOutput)outWriter).cfoutput(true);
            outWriter.print("<pre>");
            outWriter.print(result);
            outWriter.print("</pre>");
            if (outWriter instanceof CFOutput)
                ((CFOutput)outWriter).cfoutput(false);
        } else if (out.equalsIgnoreCase("console")) {
            System.out.println(result);
        } else {
            FileUtils.verifyFile(out);
            out = Utils.getFileFullPath(out, pageContext);
            FileAppend(out, result, null);
        }
        RequestMonitorEventProcessor.onFunctionEnd("CallStackDump");
    }

    /**
     * The permission is checked here and again in the overload; the default window is 1000
     * milliseconds.
     */
    public float GetCpuUsage() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);
        return GetCpuUsage(1000);
    }
    
    /**
     * Samples CPU times, sleeps for time milliseconds and measures usage over that window. The
     * fraction is scaled to a percentage, so 0.25 becomes 25.0.
     */
    public float GetCpuUsage(long time) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);
        RequestMonitorEventProcessor.onFunctionStart("GetCpuUsage");
        JavaSysMon cpuMonitor = new JavaSysMon();
        CpuTimes cputimes = cpuMonitor.cpuTimes();
        if (cputimes == null) {
            throw new PlatformNotSupportedException("GetCpuUsage");
        }
        long userMillis = cputimes.getUserMillis();
        long systemMillis = cputimes.getSystemMillis();
        long idleMillis = cputimes.getIdleMillis();
        // Copies the first reading into its own CpuTimes so the second reading is compared against
        // fixed values.
        CpuTimes previous = new CpuTimes(userMillis, systemMillis, idleMillis);
        try {
            // An interrupt ends the sleep early and is swallowed, so the window is shorter and the
            // thread's interrupt status is left cleared.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
        Float cpu = cpuMonitor.cpuTimes().getCpuUsage(previous);
        RequestMonitorEventProcessor.onFunctionEnd("GetCpuUsage");
        return cpu * 100;
    }

    /**
     * Returns free physical memory in bytes and throws when the platform reports no memory
     * statistics. The permission check runs before the start event, so a denied call records no
     * start.
     */
    public static long GetSystemFreeMemory() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMFREEMEMORY);
        RequestMonitorEventProcessor.onFunctionStart("GetSystemFreeMemory");
        JavaSysMon monitor = new JavaSysMon();
        MemoryStats physical = monitor.physical();
        if (physical == null) {
            throw new PlatformNotSupportedException("GetSystemFreeMemory");
        }
        long mem = physical.getFreeBytes();
        RequestMonitorEventProcessor.onFunctionEnd("GetSystemFreeMemory");
        return mem;
    }

    /**
     * Same as GetSystemFreeMemory but reports total physical memory in bytes.
     */
    public static long GetSystemTotalMemory() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMTOTALMEMORY);
        RequestMonitorEventProcessor.onFunctionStart("GetSystemTotalMemory");
        JavaSysMon monitor = new JavaSysMon();
        MemoryStats physical = monitor.physical();
        if (physical == null) {
            throw new PlatformNotSupportedException("GetSystemTotalMemory");
        }
        long mem = physical.getTotalBytes();
        RequestMonitorEventProcessor.onFunctionEnd("GetSystemTotalMemory");
        return mem;
    }
    
    public void RestDeleteApplication(String dirPath) throws Exception{
      RequestMonitorEventProcessor.onFunctionStart("RestDeleteApplication");
      JaxRsService service = ServiceFactory.getJaxRsService();
      service.unregisterApplication(dirPath);
      RequestMonitorEventProcessor.onFunctionEnd("RestDeleteApplication");
    }

    public void RestInitApplication(String dirPath) throws Exception{
      RestInitApplication(dirPath,"");
    }
    
    /**
     * The options built here carry only ServiceMapping, which the three-argument overload does not
     * read; the mapping reaches it through serviceMapping instead.
     */
    public void RestInitApplication(String dirPath, String serviceMapping) throws Exception{
      Struct options = new Struct();
      options.put("ServiceMapping", serviceMapping);
      RestInitApplication(dirPath, serviceMapping, options);
    }

    /**
     * Reads useHost, host and isDefault from options, and each present value must be a String or
     * the cast fails. A non-blank host is trimmed and wins. With a blank or missing host, useHost
     * takes the host from the current request URL; otherwise host is passed on unchanged, null or
     * blank included.
     */
    public void RestInitApplication(String dirPath, String serviceMapping, Map options) throws Exception{
      RequestMonitorEventProcessor.onFunctionStart("RestInitApplication");
      if(serviceMapping == null){
        serviceMapping = "";
      }

      boolean useHost = false, isDefApp = false;
      String host = null, useHostStr, isDefAppStr;
      useHostStr = (String)options.get("useHost");
      if (null!= useHostStr ){
       useHost = (boolean)Cast._boolean(useHostStr);
      }
      host = (String)options.get("host");
      if (null!= host && host.trim().length() > 0 ){
        host = host.trim();
      }else if(useHost){
        HttpServletRequest request = FusionContext.getCurrent().getRequest();
        host = getHostFromRequestURL(request);
      }
      isDefAppStr = (String)options.get("isDefault");
      if (null!= isDefAppStr ){
        isDefApp = (boolean)Cast._boolean(isDefAppStr);
      }
      JaxRsService service = ServiceFactory.getJaxRsService();
      service.updateApplication(dirPath, dirPath, serviceMapping, false, isDefApp , true, host);
      RequestMonitorEventProcessor.onFunctionEnd("RestInitApplication");
    }
    
  
    private String getHostFromRequestURL(HttpServletRequest request){
      StringBuffer requestURI=request.getRequestURL();
      String pathAfterProtocol = requestURI.substring((requestURI.indexOf("//")+2));
      String host = pathAfterProtocol.substring( 0 , pathAfterProtocol.indexOf("/") ) ;
      return host ;
    }
    
    public static class InvalidDateException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String name;
        InvalidDateException(String name) {
            this.name = name;
        }
    }

    public static class SpreadSheetReadException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name;
        SpreadSheetReadException(String name, Throwable nested) {
            super(nested);
            this.name = name;
        }
    }
  
    /**
     * Requires a String key equal to STATUS after trimming, in any case, whose value converts to
     * an int. The value's range is not checked, so 999 passes. Non-String keys are ignored, and
     * every matching key is checked; the first unconvertible one throws with its raw value.
     */
    public void RestSetResponse(Map customResponse){
        RequestMonitorEventProcessor.onFunctionStart("RestSetResponse");
        Set keySet = customResponse.keySet();
        Iterator itr = keySet.iterator();
        Object object = null;
        boolean keyFound = false;
        while(itr.hasNext()){
            object = itr.next();
            if(object instanceof String){
                String key = (String) object;               
                if("STATUS".equals(key.trim().toUpperCase())){
                    Object status = customResponse.get(object);
                    try{
                        Cast._int(status);
                        keyFound = true;
                    }catch(Cast.NumberConversionException e){
                        throw new InvalidHTTPStatusException(status);
                    }
                }
            }                               
        }
        if(!keyFound){
            // A map with no STATUS key, or only non-String keys, ends here and nothing is stored
            // on the context.
            throw new HTTPStatusNotSpecifiedException();
        }  
        FusionContext current = FusionContext.getCurrent();
        current.setRestCustomResponse(customResponse);
        RequestMonitorEventProcessor.onFunctionEnd("RestSetResponse");
    }
 
    public String SerializeXml(Object objToBeSerialized) throws SerializationException{
        return SerializeXml(objToBeSerialized, true);
    }
    
    public String SerializeXml(Object objToBeSerialized, boolean useCustomSerializer) throws SerializationException{
        RequestMonitorEventProcessor.onFunctionStart("serializeXml");
        String xml = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("serializeXml");
        return xml;
    }
 
    public Object DeserializeXML(String strToDeserialize) {
        return DeserializeXML(strToDeserialize, true);
    }
    
    public Object DeserializeXML(String strToDeserialize, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("deserializeXML");
        Object deserialized = (Object)XMLizerUtils.deserializeXML(Object.class, strToDeserialize, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("deserializeXML");
        return deserialized;
    }
 
    public static class TypeNotSupportedException extends ExpressionException{
     public String type = null;
     public TypeNotSupportedException(String type){
         this.type = type;
     }
    }
    
    public static class PlatformNotSupportedException extends ExpressionException{
     public String methodname = null;
     public PlatformNotSupportedException(String method){
      methodname = method;
     }
    }
    
    public String Serialize(Object objToBeSerialized, String type) throws SerializationException{
        return Serialize(objToBeSerialized, type, true);
    }
    
    /**
     * The type is trimmed and compared case-insensitively. A null type falls through to the custom
     * serializer path, and with custom serializers off it throws with a null type.
     */
    public String Serialize(Object objToBeSerialized, String type, boolean useCustomSerializer) throws SerializationException{
      RequestMonitorEventProcessor.onFunctionStart("serialize");
      String result = null;
      if(null != type && type.trim().equalsIgnoreCase("XML")){
          result = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);
      }else if(null != type && type.trim().equalsIgnoreCase("JSON")){
          boolean isSecure = false;
          FusionContext fc = FusionContext.getCurrent();
          if(fc != null && fc.isSecureJSON()){
              isSecure = true;
          }
          // Secure JSON follows the current context's setting and stays false when there is no
          // context.
          result = JSONUtils.serializeJSON(objToBeSerialized, Boolean.valueOf(false), isSecure, useCustomSerializer);
      }else{
          // other types need a custom serializer
          if(!useCustomSerializer){
              throw new TypeNotSupportedException(type);
          }else{
              SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy();
              // With no custom serializer registered, neither branch throws and null is returned.
              if(null != serializerProxy){
                  boolean canSerialize = false;
                  // Any Throwable from the custom serializer is swallowed. If canSerialize itself
                  // failed, canSerialize stays false and the type is reported unsupported. If
                  // serialize failed after canSerialize succeeded, null is returned without error.
                  try{
                      canSerialize = serializerProxy.canSerialize(type);
                      if(canSerialize){
                          result = serializerProxy.serialize(objToBeSerialized, type);
                      }                                
                  }catch(Throwable e){
                  }
                  if(false == canSerialize){
                      throw new TypeNotSupportedException(type);
                  }
              }
          }
      }
      RequestMonitorEventProcessor.onFunctionEnd("serialize");
      return result;
    }

    /**
     * Mirrors Serialize: the same type matching, and the same null result when no custom
     * serializer is registered or deserialize throws after canDeSerialize succeeded.
     */
    public Object Deserialize(String StringToBeDeserialized, String type, boolean useCustomSerializer) throws SerializationException{
        RequestMonitorEventProcessor.onFunctionStart("deserialize");
        Object result = null;
        if(null != type && type.trim().equalsIgnoreCase("XML")){
            result = XMLizerUtils.deserializeXML(Object.class, StringToBeDeserialized, useCustomSerializer);
        }else if(null != type && type.trim().equalsIgnoreCase("JSON")){
            result = JSONUtils.deserializeJSON(StringToBeDeserialized, false, useCustomSerializer);
        }else{
            // other types need a custom serializer
            if(!useCustomSerializer){
                throw new TypeNotSupportedException(type);
            }else{
                SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy();
                if(null != serializerProxy){
                    boolean canDeserialize = false;
                    try{
                        canDeserialize = serializerProxy.canDeSerialize(type);
                        if(canDeserialize){
                            result = serializerProxy.deserialize(StringToBeDeserialized, type, null);
                        }                                
                    }catch(Throwable e){
                    }
                    if(false == canDeserialize){
                        throw new TypeNotSupportedException(type);
                    }
                }
            }
        }
        RequestMonitorEventProcessor.onFunctionEnd("deserialize");
        return result;
    }

    public static boolean InvalidateOauthAccesstoken(String access_token, String OauthProviderName) {
        RequestMonitorEventProcessor.onFunctionStart("InvalidateOauthAccesstoken");
        boolean bReturn =  OauthTag.invalidateOauthAccesstoken(access_token, OauthProviderName);
        RequestMonitorEventProcessor.onFunctionEnd("InvalidateOauthAccesstoken");
        return bReturn;
    }

    public static boolean IsValidOauthAccesstoken(String access_token, String OauthProviderName) {
        RequestMonitorEventProcessor.onFunctionStart("IsValidOauthAccesstoken");
        boolean bReturn =  OauthTag.isValidOauthAccesstoken(access_token, OauthProviderName);
        RequestMonitorEventProcessor.onFunctionEnd("IsValidOauthAccesstoken");
        return bReturn;
    }

}
