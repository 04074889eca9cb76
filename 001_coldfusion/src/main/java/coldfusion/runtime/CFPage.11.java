package coldfusion.runtime;
import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.java.ExceptionCache;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CachedQuery;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.sql.QueryTag;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class CFPage extends CfJspPage
{

    public void WSPublish(String channel, Object message, Object clusteredOrFilteredCriteria)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        // A Struct third argument is taken as filter criteria and published unclustered by this
        // call's four-argument form; any other value is converted with Cast._boolean and used as
        // the clustered flag, with no filter.
        if(clusteredOrFilteredCriteria instanceof Struct)
        {
            WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message, (Struct)clusteredOrFilteredCriteria);
        } else
        {
            WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message, null, Cast._boolean(clusteredOrFilteredCriteria));
        }
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public void WSPublish(String channel, Object message, Struct filterCriteria, boolean clustered)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message, filterCriteria, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public List WSGetAllChannels()
    {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List list = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName());
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return list;
    }

    public List WSGetAllChannels(String channel)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List list = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName(), channel);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return list;
    }

    public List WSGetAllChannels(String channel, boolean clustered)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List list = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName(), channel, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return list;
    }

    public List WSGetSubscribers(String channel)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        List list = WebSocketUtil.getClients(FusionContext.getCurrent().getApplicationName(), channel);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return list;
    }

    public List WSGetSubscribers(String channel, boolean clustered)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        // The clustered form calls getAllClients, while the one-argument form calls getClients.
        List list = WebSocketUtil.getAllClients(FusionContext.getCurrent().getApplicationName(), channel, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return list;
    }

    public static class InvalidRegexValidationTypeException extends ExpressionException
    {
    }

    public static class InvalidRangeValidationTypeException extends ExpressionException
    {
    }

    public static class InvalidValidationTypeException extends ExpressionException
    {

        public String validType;

        /**
         * The constructor is package-private, so only code in coldfusion.runtime can create this
         * exception.
         */
        InvalidValidationTypeException(String validType)
        {
            this.validType = validType;
        }
    }

    public static class IllegalParamTypeException extends ExpressionException
    {
    }

    public static class InvalidInputTypeException extends NeoException
    {
    }

    public static class InvalidMetricException extends ExpressionException
    {

        public String metric;

        InvalidMetricException(String metric)
        {
            this.metric = metric;
        }
    }

    public static class InvalidRadixException extends ExpressionException
    {

        public String funcName;
        public int radix;

        InvalidRadixException(String funcName, int radix)
        {
            this.funcName = funcName;
            this.radix = radix;
        }
    }

    public static class InvalidBaseNumberException extends ExpressionException
    {

        public String funcName;
        public String argValue;
        public int radix;

        /**
         * funcName is not set by this constructor and stays null until it is assigned after
         * construction.
         */
        InvalidBaseNumberException(String argValue, int radix)
        {
            this.argValue = argValue;
            this.radix = radix;
        }
    }

    public static class InvalidNumberFormatException
        extends ExpressionException
    {

        public double argValue;

        InvalidNumberFormatException(double argValue)
        {
            this.argValue = argValue;
        }
    }

    public static class InvalidArgumentException
        extends ExpressionException
    {

        public String functionName;
        public int argValue;
        public int num;
        public int low;
        public int high;

        /**
         * Arguments arrive as (functionName, num, argValue, low, high), which differs from the
         * field declaration order; callers must pass num before argValue.
         */
        InvalidArgumentException(String functionName, int num, int argValue, int low, int high)
        {
            this.functionName = functionName;
            this.num = num;
            this.argValue = argValue;
            this.low = low;
            this.high = high;
        }
    }

    /**
     * Returns null both for a null argument and for a JavaProxy that wraps null. A JavaProxy is
     * unwrapped first, so the cache is looked up by the wrapped object and not by the proxy.
     */
    public static Throwable GetException(Object exceptionObject)
    {
        if(exceptionObject == null)
        {
            return null;
        }
        if(exceptionObject instanceof JavaProxy)
        {
            exceptionObject = ((JavaProxy)exceptionObject).getObject();
        }
        return exceptionObject == null ? null : ExceptionCache.pop(exceptionObject);
    }

    public static class InvalidEncodingUsageException extends ExpressionException
    {

        public String funcName;

        InvalidEncodingUsageException(String funcName)
        {
            this.funcName = funcName;
        }
    }

    public static class FormURLScopeOnlyException extends ExpressionException
    {
    }

    public static class FormParsingIOException extends ExpressionException
    {

        public String charset = null;

        /**
         * The encoding is stored in charset and the cause goes to the superclass. charset stays
         * null only when null is passed.
         */
        public FormParsingIOException(String encoding, Throwable cause)
        {
            super(cause);
            charset = encoding;
        }
    }

    /**
     * Compiles the condition text once, so the result can be passed to evaluateCondition many
     * times without recompiling.
     */
    public static Object prepareCondition(String condition)
    {
        return ExprClassLoader.compileStatement(condition);
    }

    /**
     * Takes the object returned by prepareCondition and runs it against this page, coercing the
     * result with Cast._boolean. An argument that is not an EvaluateFunction fails the cast with
     * ClassCastException.
     */
    public final boolean evaluateCondition(Object value)
    {
        return Cast._boolean((Object)((EvaluateFunction)value).evaluate(this, null));
    }

    public final Object GetFunctionCalledName()
    {
        String calledName = FusionContext.getCurrent().methodCalledName;
        // Returns an empty string rather than null when the context has no recorded called name.
        return calledName != null ? calledName : "";
    }

    public final void CachePut(String id, Object value, Object timespan, Object idleTime, String region)
    {
        // Defaults haltOnError to false.
        CachePut(id, value, timespan, idleTime, region, false);
    }

    public final void CachePut(String id, Object value, Object timespan, Object idleTime, String region, boolean haltOnError)
    {
        // The permission check comes before onFunctionStart, so a refused call throws without
        // firing a start event. The other guarded cache functions keep the same order.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_PUT);
        RequestMonitorEventProcessor.onFunctionStart("CachePut");

        CacheTagHelper.addToObjectCache(id, value, region, timespan, idleTime, haltOnError);
        RequestMonitorEventProcessor.onFunctionEnd("CachePut");
    }

    public final void CachePut(String id, Object value, Object timespan, Object idleTime)
    {
        CachePut(id, value, timespan, idleTime, null);
    }

    public final void CachePut(String id, Object value, Object timespan)
    {
        // An empty string stands for an idle time that was not given, and a null region for the
        // default region.
        CachePut(id, value, timespan, "", null);
    }

    public final void CachePut(String id, Object value)
    {
        // Empty strings stand for a timespan and idle time that were not given.
        CachePut(id, value, "", "", null);
    }

    public final boolean CacheIdExists(Object value)
    {
        return CacheIdExists(value, null);
    }

    public final boolean CacheIdExists(Object value, String region)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_EXISTS);
        RequestMonitorEventProcessor.onFunctionStart("CacheIdExists");
        boolean exists = CacheTagHelper.cacheExists(value, region);
        RequestMonitorEventProcessor.onFunctionEnd("CacheIdExists");
        return exists;
    }

    public final Object CacheGet(Object id)
    {
        return CacheGet(id, null);
    }

    public final Object CacheGet(Object id, String region)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET);
        RequestMonitorEventProcessor.onFunctionStart("CacheGet");

        Object obj = CacheTagHelper.getFromCache(id, "OBJECT", "CACHEGET function", region, true);
        // Cached query results get query metadata attached before they are returned; every other
        // cached object is returned as stored.
        if (obj != null && obj instanceof CachedQuery)
        {
            CachedQuery cdq = (CachedQuery)obj;
            cdq.getResult();
            return QueryTag.addMetadataToQueryResult(cdq);
        } else
        {
            RequestMonitorEventProcessor.onFunctionEnd("CacheGet");
            return obj;
        }
    }

    public final String getFromTemplateCache(String id, String region)
    {
        RequestMonitorEventProcessor.onFunctionStart("GetFromTemplateCache");
        Object temp = CacheTagHelper.getFromCache(id, "TEMPLATE", "GETFROMTEMPLATECACHE function", region, false);
        String strReturn = null;
        if (temp != null)
        {
            // Plain String entries are returned as stored. Anything else is treated as
            // EHcachePageInfo and its ungzipped body is decoded.
            if(temp instanceof String)
            {
                return (String)temp;
            }
            try
            {
                // Decodes with the response's character encoding and falls back to the runtime
                // default charset when the response has none.
                String enc = pageContext.getResponse().getCharacterEncoding();
                if (enc == null)
                {
                    enc = RuntimeServiceImpl.getDefaultCharset();
                }
                strReturn = new String(((EHcachePageInfo)temp).getUngzippedBody(), enc);
            }
            catch (IOException ioe)
            {

            }
        }

        RequestMonitorEventProcessor.onFunctionEnd("GetFromTemplateCache");
        return strReturn;
    }

    public final String getFromTemplateCache(String id)
    {
        return getFromTemplateCache(id, null);
    }

    public final Map CacheGetMetadata(Object id)
    {
        // Metadata is read from the "OBJECT" type in the default region.
        return CacheGetMetadata(id, "OBJECT", null);
    }

    public final Map CacheGetMetadata(Object id, String objType, String region)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_METADATA);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetMetadata");

        // The helper takes region before objType, the reverse of this method's parameters.
        Map ret = coldfusion.tagext.io.cache.CacheTagHelper.getCacheMetadata(id, region, objType);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetMetadata");
        return ret;
    }

    public final Map CacheGetMetadata(Object id, String objType)
    {
        return CacheGetMetadata(id, objType, null);
    }

    public final List CacheGetAllIds(String filter)
    {
        // The filter is invoked by default.
        return CacheGetAllIds(filter, true);
    }

    public final List CacheGetAllIds(String filter, boolean invokeFilter)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_ALL_IDS);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetAllIds");
        List lret = coldfusion.tagext.io.cache.CacheTagHelper.getAllCacheIds("OBJECT", filter, invokeFilter);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetAllIds");
        return lret;
    }

    public final List CacheGetAllIds()
    {
        return CacheGetAllIds(null);
    }

    public final List getAllTemplateCacheIds(String filter)
    {
        RequestMonitorEventProcessor.onFunctionStart("getAllTemplateCacheIds");
        // Template ids are always listed with the filter invoked.
        List lret = coldfusion.tagext.io.cache.CacheTagHelper.getAllCacheIds("TEMPLATE", filter, true);
        RequestMonitorEventProcessor.onFunctionEnd("getAllTemplateCacheIds");
        return lret;
    }

    public final List getAllTemplateCacheIds()
    {
        return getAllTemplateCacheIds(null);
    }

    public final void CacheRemove(Object value)
    {
        // Defaults to not throwing on error, the default region and an invoked filter.
        CacheRemove(value, false, null);
    }

    public final void CacheRemove(Object value, boolean throwOnError)
    {
        CacheRemove(value, throwOnError, null);
    }

    public final void CacheRemoveAll()
    {
        // The no-argument form passes "OBJECT" as the region name.
        CacheRemoveAll("OBJECT");
    }

    public final void CacheRemoveAll(String region)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE_ALL);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemoveAll");
        // Only entries of the "OBJECT" type are cleared in the given region.
        CacheTagHelper.clearCache(region, "OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemoveAll");
    }

    public final void CacheRemove(Object value, boolean throwOnError, String region)
    {
        // The filter is invoked by default.
        CacheRemove(value, throwOnError, region, true);
    }

    public final void CacheRemove(Object value, boolean throwOnError, String region, boolean invokeFilter)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemove");
        coldfusion.tagext.io.cache.CacheTagHelper.deleteFromObjectCache(value, throwOnError, "CACHEREMOVE function", region, invokeFilter);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemove");
    }

    public final void CacheRegionNew(String cacheName)
    {
        CacheRegionNew(cacheName, null, true);
    }

    public final void CacheRegionNew(String cacheName, Struct attrs)
    {
        CacheRegionNew(cacheName, attrs, true);
    }

    //(region,attributes, throwOnError)
    public final void CacheRegionNew(String cacheName, Struct attrs, boolean throwOnError)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_NEW);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionNew");
        GenericCache ehc = GenericCacheFactory.getCache();

        // With throwOnError true an existing region raises CacheAlreadyExistsException before
        // createCache runs. With false, createCache is called whether or not the region exists.
        if (throwOnError)
        {
            if (ehc.cacheExists(cacheName))
            {
                throw new CacheExceptions.CacheAlreadyExistsException(cacheName);
            }
        }
        ehc.createCache(cacheName, "OBJECT", null, attrs);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionNew");
    }

    public final void CacheRegionRemove(String cacheName)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_REMOVE);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionRemove");
        GenericCache ehc = GenericCacheFactory.getCache();

        ehc.removeCache(cacheName);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionRemove");
    }

    public final void RemoveCachedQuery(String name, String datasource)
    {
        RemoveCachedQuery(name, datasource, null);
    }

    public final void RemoveCachedQuery(String name, String datasource, Array vars)
    {
        // Cached queries default to the "QUERY" region.
        RemoveCachedQuery(name, datasource, vars, "QUERY");
    }

    public final void RemoveCachedQuery(String name, String datasource, Array vars, String cacheRegion)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.REMOVE_CACHED_QUERY);
        RequestMonitorEventProcessor.onFunctionStart("RemoveCachedQuery");
        DataSourceService dss = ServiceFactory.getDataSourceService();
        // When no datasource service is available the call does nothing and still fires the end
        // event.
        if(dss != null){
            dss.removeCachedQuery(name, datasource, vars, cacheRegion);
        }
        RequestMonitorEventProcessor.onFunctionEnd("RemoveCachedQuery");
    }

    public final boolean CacheRegionExists(String regionName)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_EXISTS);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionExists");
        GenericCache ehc = GenericCacheFactory.getCache();
        boolean exists = ehc.cacheExists(regionName);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionExists");
        return exists;
    }

    public final void CacheSetProperties(Struct attrs)
    {
        CacheSetProperties(attrs, null);
    }

    public final void CacheSetProperties(Struct attrs, String regionName)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_SET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheSetProperties");
        CacheTagHelper.setCacheProperties(attrs, regionName);
        RequestMonitorEventProcessor.onFunctionEnd("CacheSetProperties");
    }

//CacheGetProperties(region)
    public final Map CacheGetProperties(String regionName)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetProperties");
        // Starts as an empty Struct, so a region with no properties yields an empty map, never
        // null. When properties exist, only the first entry of the list is returned.
        Map ret = new Struct();
        List cacheProp = CacheTagHelper.getCacheProperties(regionName);
        if (cacheProp.size() > 0)
        {
            ret = (Map)cacheProp.get(0);
        }

        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return ret;
    }
//CacheGetProperties ()
    public final List CacheGetProperties()
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetProperties");
        // Without a region argument, the properties of the "OBJECT" cache are returned as a list.
        List prop = CacheTagHelper.getCacheProperties("OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return prop;
    }

    public final Object CacheGetSession(String cacheid)
    {
        // By default cacheid is not treated as a key.
        return CacheGetSession(cacheid, false);
    }

    public final Object CacheGetSession(String cacheid, boolean iskey)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_SESSION);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetSession");
        Object ret = CacheTagHelper.getCacheSession(cacheid, iskey);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetSession");
        return ret;
    }
    public static String DecodeForHTML(String userInput)
    {
        return coldfusion.security.ESAPIUtils.decodeForHTML(userInput);
    }
    public static String DecodeFromURL(String userInput)
    {
        return coldfusion.security.ESAPIUtils.decodeFromURL(userInput);
    }

    public static String EncodeForXML(String userInput)
    {
        // The one-argument encoders in this class all pass strict as false.
        return coldfusion.security.ESAPIUtils.encodeForXML(userInput,false);
    }
    public static String EncodeForXML(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForXML(userInput, strict);
    }
    public static String EncodeForXMLAttribute(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForXMLAttribute(userInput, false);
    }
    public static String EncodeForXMLAttribute(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForXMLAttribute(userInput, strict);
    }

    public static String EncodeForXPath(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForXPath(userInput, false);
    }
    public static String EncodeForXPath(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForXPath(userInput, strict);
    }

    public static String EncodeForHTML(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForHTML(userInput, false);
    }
    public static String EncodeForHTML(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForHTML(userInput, strict);
    }

    public static String EncodeForHTMLAttribute(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForHTMLAttribute(userInput, false);
    }
    public static String EncodeForHTMLAttribute(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForHTMLAttribute(userInput, strict);
    }

    public static String EncodeForCSS(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForCSS(userInput, false);
    }
    public static String EncodeForCSS(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForCSS(userInput, strict);
    }

    public static String EncodeForURL(String userInput)throws coldfusion.security.ESAPIUtils.EncodingUtilException
    {
        // Unlike the other encoders, the URL encoder declares the checked EncodingUtilException.
        return coldfusion.security.ESAPIUtils.encodeForURL(userInput, false);
    }
    public static String EncodeForURL(String userInput, boolean strict) throws coldfusion.security.ESAPIUtils.EncodingUtilException{
        return coldfusion.security.ESAPIUtils.encodeForURL(userInput, strict);
    }

    public static String EncodeForJavaScript(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForJavaScript(userInput, false);
    }
    public static String EncodeForJavaScript(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForJavaScript(userInput, strict);
    }

    public static String EncodeForDN(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForDN(userInput, false);
    }
    public static String EncodeForDN(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForDN(userInput, strict);
    }

    public static String EncodeForLDAP(String userInput)
    {
        return coldfusion.security.ESAPIUtils.encodeForLDAP(userInput, false);
    }
    public static String EncodeForLDAP(String userInput, boolean strict){
        return coldfusion.security.ESAPIUtils.encodeForLDAP(userInput, strict);
    }


    public static String Canonicalize(String userInput,boolean restrictMultiple,boolean restrictMixed)
    {
        // Defaults throwOnError to false.
        return coldfusion.security.ESAPIUtils.canonicalize(userInput, restrictMultiple, restrictMixed, false);
    }
    public static String Canonicalize(String userInput, boolean restrictMultiple,boolean restrictMixed, boolean throwOnError){
        return coldfusion.security.ESAPIUtils.canonicalize(userInput,restrictMultiple,restrictMixed,throwOnError);
    }

    public static boolean IsSafeHTML(String input)
    {
        // A null policy file leaves the choice of policy to ESAPIUtils.
        return coldfusion.security.ESAPIUtils.isSafeHTML(input, null);
    }
    public static boolean IsSafeHTML(String input, String policy_file){
        return coldfusion.security.ESAPIUtils.isSafeHTML(input,policy_file);
    }

    public static String GetSafeHTML(String input)
    {
        // Passes a null policy file and does not throw on error.
        return coldfusion.security.ESAPIUtils.getSafeHTML(input, null, false);
    }
    public static String GetSafeHTML(String input, String policy_file){
        return coldfusion.security.ESAPIUtils.getSafeHTML(input, policy_file, false);
    }
    public static String GetSafeHTML(String input, String policy_file, boolean throwOnError){
        return coldfusion.security.ESAPIUtils.getSafeHTML(input,policy_file,throwOnError);
    }
}
