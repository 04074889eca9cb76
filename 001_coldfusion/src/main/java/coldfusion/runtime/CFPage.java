/*
 * Supplies the Java bodies of the page-level built-in functions. Most methods forward to a helper
 * class (Array, ListFunc, StringFunc, Struct, DateUtils, XmlProcessor, Image, Excel, ORMUtils,
 * CacheTagHelper, Encryptor and others), adding argument checks, type dispatch on Object
 * parameters and defaults for omitted arguments. Shorter overloads usually fill in those defaults
 * and call the fuller overload, so the last overload of a chain holds the real work. Instance
 * methods reach per-request state through the inherited pageContext, importList and parent fields,
 * while static methods need no page. The static formatters, locale manager, currency helper,
 * function list and WDDX validator are shared by every page, and the two formatters are only used
 * inside synchronized blocks.
 */
package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.PrecisionEvalExprClassLoader;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.compiler.validation.IllegalFuncArgumentException;
import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.image.Image;
import coldfusion.image.ImageHelper;
import coldfusion.image.ImageReader;
import coldfusion.image.ImageWriter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.ORMUtils;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.print.PrinterInfo;
import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.com.ComProxy;
import coldfusion.runtime.dotnet.CFDotNetTranslator;
import coldfusion.runtime.java.CFCDynamicProxy;
import coldfusion.runtime.java.ExceptionCache;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.security.ESAPIUtils;
import coldfusion.security.SecurityManager;
import coldfusion.security.SecurityUtils;
import coldfusion.security.UserUtils;
import coldfusion.server.DataSourceService;
import coldfusion.server.DebuggingService;
import coldfusion.server.DotNetService;
import coldfusion.server.EventGatewayService;
import coldfusion.server.JaxRsService;
import coldfusion.server.MetricsService;
import coldfusion.server.NumberFormatter;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.QueryTable;
import coldfusion.store.StoreService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.lang.ObjectTag;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.tagext.lang.ThreadTag;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.sql.QueryTag;
import coldfusion.tagext.sql.QueryUtils;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.util.DateUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.IOUtils;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.IniUtils;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.StackTraceUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFSUtils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.XmlUnsupportedArgumentException;
import coldfusion.xml.rpc.ServiceProxy;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import org.apache.poi.ss.usermodel.Sheet;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Page base class whose methods back the built-in string, regex, file, directory and page
 * functions. Each file and directory operation checks its own security permission before touching
 * the file system.
 *
 * Base class for all ColdFusion JSP pages
 *
 * Each image built-in here is a thin wrapper: it reports a start event to
 * RequestMonitorEventProcessor, delegates to Image or ImageHelper, then reports an end event under
 * the same name. There is no try/finally, so if the delegated call throws, the end event is never
 * sent for that call.
 */
public abstract class CFPage extends CfJspPage {

    /**
     * Raised by IsDefined when the name is not found and the variable lexer rejects it as a name,
     * and by SetVariable when the name does not compile as an assignment target. sVal keeps the
     * rejected text and function keeps the name of the built-in that rejected it, so the error can
     * say which call failed.
     */
    public static class InvalidVariableNameException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String sVal;
        public String function;

        InvalidVariableNameException(String sVal, String function) {
            this.sVal = sVal;
            this.function = function;
        }
    }

    /**
     * Raised by SendGatewayMessage and GetGatewayHelper when the id matches no gateway or the
     * gateway's status is anything other than 2. The gateway field keeps the id exactly as the
     * page passed it.
     */
    public static class InvalidGatewaySpecifiedException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String gateway;

        public InvalidGatewaySpecifiedException(String gateway) {
            this.gateway = gateway;
        }
    }


    /**
     * Static, so GetFunctionList builds it once from whichever page class first calls it, and
     * every later page of every request gets that same map back.
     */
    private static Map functionList;
    /**
     * One shared SimpleDateFormat. SimpleDateFormat keeps mutable parse and format state, so every
     * use in GetHttpTimeString synchronizes on this object. Locale.ENGLISH keeps weekday and month
     * names in English whatever the page locale is, and the static block below sets the zone to
     * GMT.
     */
    private static SimpleDateFormat httpDateFormatter = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);
    /**
     * Pattern "#,##0.00" gives grouping commas and exactly two decimals, so 1234.5 formats as
     * "1,234.50". DollarFormat and DecimalFormat share it and lock on it for each call.
     */
    private static DecimalFormat decimalFormatter;
    private static CFLocaleMgr cfLocaleMgr;
    private static LSCurrencyFunctions currfuncs;
    /**
     * Equal to 1/ln(10), so multiplying a natural logarithm by it gives the base-10 logarithm;
     * Log10 multiplies by the same value.
     */
    static final double reciprocalLog10 = 0.4342944819032518;
    private static final String CFMX_COMPAT = "CFMX_COMPAT";
    private static final String DEFAULT_ENCODING = "UU";
    private static final String LINEFEED = "\n";
    private static final String CARRIAGE_RETURN = "\r";
    public static final String IMPORTLIST = "importList";
    /**
     * Created by the first IsWddx call and reused afterwards; IsWddx runs each validation while
     * holding this object's lock, so only one page validates at a time.
     */
    private static WddxValidator wddxValidator;
    static {
        // Fixing the zone here makes GetHttpTimeString independent of the server's default time
        // zone, as HTTP date headers are written in GMT.
        httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Built once here and shared. Callers lock on it because DecimalFormat is not thread-safe.
        decimalFormatter = new DecimalFormat("#,##0.00");
        // The locale manager and the currency helper are fetched once per class load and used by
        // all the LS* functions below.
        cfLocaleMgr = CFLocaleMgr.getMgr();
        currfuncs = (LSCurrencyFunctions)LSCurrencyFunctions.getCurrencyFuncInstance();
    }

    /**
     * One-argument form: only the document text goes to the schema validator. The returned map is
     * whatever XmlProcessor builds to report the validation.
     */
    public final Map XMLValidate(String xmlStr) {
        return XmlProcessor.SchemaValidate(xmlStr);
    }


    public final Map XMLValidate(Object xml, String xmlSchema) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema);
    }

    public final Map XMLValidate(Object xml, String xmlSchema, Map xmlParserOptions) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema, xmlParserOptions);
    }

    /**
     * Passes false for caseSensitive; the two-argument form lets the page choose.
     */
    public final XmlNodeList XmlParse(String xmlStr) {
        return XmlProcessor.parse(xmlStr, false);
    }

    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive) {
        return XmlProcessor.parse(xmlStr, caseSensitive);
    }

    /**
     * The third argument is dispatched on its runtime type: a String goes to XmlProcessor as a
     * schema, a Map as parser options. Any other value, null included, makes the method return
     * null without parsing the text at all.
     */
    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, Object schemaOrXMLParserOptions) {
        if ( schemaOrXMLParserOptions instanceof String )
             return XmlProcessor.parse(xmlStr, caseSensitive, (String)schemaOrXMLParserOptions);
        else if ( schemaOrXMLParserOptions instanceof Map )
             return XmlProcessor.parse(xmlStr, caseSensitive, (Map) schemaOrXMLParserOptions);
        else return null;
    }

    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, String schema, Map xmlParserOptions) {
        return XmlProcessor.parse(xmlStr, caseSensitive, schema, xmlParserOptions);
    }


    /**
     * Order: permission check, then the feature router must allow gateway messaging, then the
     * service lookup. When no event gateway service exists the method sends nothing and returns
     * the empty string. Otherwise the gateway must exist and report status 2, or
     * InvalidGatewaySpecifiedException is thrown. The struct becomes the data of a new event
     * stamped with the gateway id, and the gateway's reply string is returned.
     */
    public final String SendGatewayMessage(String gwId, Map struct) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.SEND_GATEWAY_MESSAGE);
        FeatureRouter.getInstance().allowFeature(EFRConstants.send_gateway_message.intValue(), null);

        EventGatewayService eventProcessorService = (EventGatewayService) ServiceFactory.getEventProcessorService();
        String response = "";
        if ( eventProcessorService != null ) {
            Gateway gateway = eventProcessorService.getGateway(gwId);
            if ( gateway == null || gateway.getStatus() != 2 )
                throw new InvalidGatewaySpecifiedException(gwId);
            // Declared as Object and cast back at each use; only its CFEvent type matters to the
            // calls below.
            Object msg = new CFEvent(gwId);
            ((CFEvent) msg).setData(struct);
            // The outgoing counter for this gateway goes up before outgoingMessage runs, so a send
            // that throws has still been counted.
            eventProcessorService.incrementEventsOut(gwId);
            response = gateway.outgoingMessage((CFEvent) msg);
        }

        return response;
    }

    /**
     * Same gateway checks as SendGatewayMessage, under the GET_GATEWAY_HELPER permission. Returns
     * null when there is no event gateway service, and otherwise whatever helper the gateway hands
     * back, which may itself be null.
     */
    public final GatewayHelper GetGatewayHelper(String gwId) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_GATEWAY_HELPER);
        GatewayHelper helper = null;
        EventGatewayService eventProcessorService = (EventGatewayService) ServiceFactory.getEventProcessorService();
        if ( eventProcessorService != null ) {
            Gateway gateway = eventProcessorService.getGateway(gwId);
            if ( gateway == null || gateway.getStatus() != 2 )
                throw new InvalidGatewaySpecifiedException(gwId);

            helper = gateway.getHelper();
        }

        return helper;
    }

    /**
     * A String document is transformed as text. A parsed document (XmlNodeList) is transformed
     * from its first node, so passing a wrapped element transforms that subtree. Any other type
     * throws, naming the two accepted types. The parameter map is null in this form.
     */
    public final String XmlTransform(Object xml, String xslStr) {
        if ( xml instanceof String )
             return XmlProcessor.transform((String)xml, xslStr, null, true);
        else if ( xml instanceof XmlNodeList) {
             Node node = ((XmlNodeList)xml).getFirstNode();
             return XmlProcessor.transform(node, xslStr, null, true);
        }
        else
             throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");

    }

    /**
     * Same dispatch as the two-argument form, but the page's params map is handed to the
     * stylesheet transform.
     */
    public final String XmlTransform(Object xml, String xslStr, Map params) {
        if ( xml instanceof String )
             return XmlProcessor.transform((String)xml, xslStr, params, true);
        else if ( xml instanceof XmlNodeList) {
             Node node = ((XmlNodeList)xml).getFirstNode();
             return XmlProcessor.transform(node, xslStr, params, true);
        }
        else
             throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");

    }

    /**
     * One trailing slash is removed before the search, so "/root/item/" is searched as
     * "/root/item". Only one character is stripped, so a path ending in "//" keeps one slash.
     */
    public final Object XmlSearch(XmlNodeList xmlNode, String xPath, Map params) {
       if (xPath.endsWith("/"))
           return (XmlProcessor.search(xmlNode, xPath.substring(0,(xPath.length()-1)), params));
       else
           return (XmlProcessor.search(xmlNode, xPath, params));
    }

    /**
     * Forwards with a null parameter map.
     */
    public final Object XmlSearch(XmlNodeList xmlNode, String xPath) {
        return XmlSearch(xmlNode, xPath, null);
    }

    public final XmlNodeList XmlNew(){
        return XmlFunctions.XmlDocumentNew(false);
    }

    public final XmlNodeList XmlNew(boolean caseSensitive){
        return XmlFunctions.XmlDocumentNew(caseSensitive);
    }

    public static boolean IsXml(String str){
        return XmlProcessor.IsXML(str);
    }

    public static boolean IsXml(String str, Map xmlParserOptions){
        return XmlProcessor.IsXML(str, xmlParserOptions);
    }

    /**
     * True only when the wrapper's first node is a DOM Document. A wrapped element or attribute
     * gives false here, although IsXmlNode accepts it.
     */
    public static boolean IsXmlDoc(Object obj) {
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Document;
    }

    /**
     * Any wrapper with a non-null first node counts, so documents, elements and attributes all
     * give true.
     */
    public static boolean IsXmlNode(Object obj) {
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() != null;
    }

    public static String XmlGetNodeType(Object obj) {
        return XmlProcessor.getXmlNodeType(obj);
    }

    public final XmlNodeList XmlElemNew(XmlNodeList docObj, String name){
        return XmlFunctions.XmlElementNew(docObj, name);
    }

    public final XmlNodeList XmlElemNew(XmlNodeList docObj, String namespaceURI, String qualifiedName){
        return XmlFunctions.XmlElementNew(docObj, namespaceURI, qualifiedName);
    }

    /**
     * The node must be a DOM Element and must not also be a Document, so a parsed document itself
     * is not reported as an element.
     */
    public final boolean IsXmlElem(Object obj) {
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Element && !(((XmlNodeList) obj).getFirstNode() instanceof Document);
    }

    /**
     * True only for an element whose direct parent is the Document. For a parsed document, its
     * root element gives true, a child of the root gives false, and the Document node itself gives
     * false because it is not an Element.
     */
    public final boolean IsXmlRoot(Object obj)  {
        if ( obj instanceof XmlNodeList) {
           Node node = ((XmlNodeList)obj).getFirstNode();
           if ( node instanceof Element ) {
               node = node.getParentNode();
               if (node != null && node instanceof Document) return true;
           }
        }
        return false;
    }

    public final boolean IsXmlAttribute(Object obj) {
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Attr;
    }

    /**
     * The actual search, and what it returns when there is no Nth child, is done by
     * XmlFunctions.getNthChildIndex.
     */
    public final int XmlChildPos(XmlNodeList ParentElem, String childName, int N){
        return XmlFunctions.getNthChildIndex(ParentElem, childName, N);
    }


    /**
     * Private helper for IsObject. It overloads the public static IsXml(String) by parameter type,
     * so a call with a String argument still picks the String form. Both the node-list and
     * node-array wrappers count as XML here.
     */
    private static boolean IsXml(Object obj) {
        return obj instanceof XmlNodeList || obj instanceof XmlNodeArray;
    }


    /**
     * The two-argument form passes false for arrayConcat; the three-argument form lets the page
     * choose.
     */
    public final static boolean ArrayAppend(List v, Object obj) {
        return Array.ArrayAppend(v, obj, false);
    }
    public final static boolean ArrayAppend(List v, Object obj, boolean arrayConcat) {
        return Array.ArrayAppend(v, obj, arrayConcat);
    }
    /**
     * The count must lie between 1 and the current size. For a five-element array, count 6 or
     * count 0 throws InvalidArrayCountException carrying the count and the size. The start
     * position is not checked here and goes to Array.ArraySlice as given.
     */
    public final List ArraySlice( List v, int start, int count ){
        if(count > 0 && count <= v.size())
	    return Array.ArraySlice(v,start,count);
	else
            throw new Array.InvalidArrayCountException(count, v.size());
    }

    /**
     * Passes -1 as the count to Array.ArraySlice, which bypasses the count range check in the
     * three-argument form.
     */
    public final List ArraySlice( List v, int start ){
        return Array.ArraySlice(v,start,-1);
    }

    public final boolean ArrayClear(List v){
        return Array.ArrayClear(v);
    }

    public final boolean ArrayDeleteAt(List v, int pos){
        return Array.ArrayDeleteAt(v,pos);
    }

    public final boolean ArrayDelete( List v, Object obj ){
        return Array.ArrayDelete(v, obj);
    }

    /**
     * A UDF argument is sent to the callback overload of Array.find and any other value to the
     * value overload. The cast is needed because the overload is chosen at compile time, not from
     * the runtime type.
     */
    public final int ArrayFind(List v, Object obj){
        if ( obj instanceof UDFMethod )
           return Array.find(v, (UDFMethod) obj);
        else return Array.find(v, obj);

    }

    public final int ArrayFindNoCase(List v, Object obj){
        return Array.findNoCase(v,obj);
    }

    /**
     * Same split as ArrayFind: a UDF selects the callback overload of Array.findAll, anything else
     * the value overload.
     */
    public final List ArrayFindAll( List v, Object obj ){
        if ( obj instanceof UDFMethod )
             return Array.findAll(v, (UDFMethod) obj);
        else return Array.findAll(v, obj);
    }

    public final List ArrayFindAllNoCase( List v, Object obj ){
        return Array.findAllNoCase(v, obj);
    }

    public final boolean ArrayContains(List v, Object obj){
        return Array.ArrayContains(v, obj);
    }

    public final boolean ArrayInsertAt(List v, int pos, Object val){
        return Array.ArrayInsertAt(v,pos,val);
    }

    public final boolean ArrayIsDefined(List v, int pos){
       return Array.ArrayIsDefined(v,pos);
    }

    public final boolean ArrayIsEmpty(List v){
        return Array.ArrayIsEmpty(v);
    }

    /**
     * An ArgumentCollection reports its own size directly. Any other value is converted by
     * Cast._List first, so a value that cannot be converted fails there.
     */
    public static int ArrayLen(Object array){
        if (array instanceof ArgumentCollection)
            return ((ArgumentCollection)array).size();
        return Array.ArrayLen(Cast._List(array));
    }

    public final double ArrayMax(List v){
       return Array.ArrayMax(v);
    }

    public final double ArrayMin(List v){
        return Array.ArrayMin(v);
    }

    public final boolean ArrayPrepend( List v, Object val ){
        return Array.ArrayPrepend(v,val);
    }

    public final boolean ArrayResize(List v, int size){
        return Array.ArrayResize(v,size);
    }

    public final boolean ArraySet(List v, int start, int end, Object val ){
        return Array.ArraySet(v,start,end,val);
    }

    /**
     * The dimension goes to the Array constructor; IsArray(o, dim) later compares against the
     * value this records.
     */
    public final List ArrayNew(int dimension){
        return new Array(dimension);
    }

    public final double ArraySum( List v ){
        return Array.ArraySum(v);
    }

    public static double ArrayAvg( List v ){
        return Array.ArrayAvg(v);
    }

    /**
     * Any java.util.List or any Java array, of any component type, counts; null gives false.
     */
    public static boolean IsArray(Object o){
        return o instanceof List || (o != null && o.getClass().isArray());
    }
    /**
     * A runtime Array is checked against the dimension it was created with. Any other list or Java
     * array counts only as one-dimensional. An ArrayList with dim 2 gives false, ArrayNew(2) with
     * dim 2 gives true, and ArrayNew(2) with dim 1 gives false.
     */
    public final boolean IsArray(Object o, int dim){
        return (o instanceof Array && ((Array)o).getDimension() == dim) || (!(o instanceof Array) && dim == 1 && IsArray(o));
    }

    /*
     * Only RAM is supported as the underlying filesystem.
     */
    public final Map GetVFSMetadata(String filesystempath){
        // Accepts a path that VFSFileFactory recognises as a virtual file, or the word "ram" in
        // any case with surrounding spaces. Anything else throws InvalidFileSystemTypeException
        // naming "ram" as the supported type.
        if ( (VFSFileFactory.checkIfVFile(filesystempath)) || ((filesystempath.trim().equalsIgnoreCase("ram")) ))
            return VFSUtils.getVFSMetaData();
        else throw new InvalidFileSystemTypeException("ram");
    }


    /*
     * For memory files this returns the total memory allocated for the virtual file system.
     */
    public final long GetTotalSpace ( String path ) {
        // The path must be longer than one character and either start with '/', have ':' as its
        // second character, start with a backslash, or be a virtual file. "C:\data" passes by the
        // colon test; "data" throws InvalidFuncionArgumentException. The start event is sent
        // before these checks, and the end event only on the successful return.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_TOTAL_SPACE);
        RequestMonitorEventProcessor.onFunctionStart("GetTotalSpace");
        long totalSpace = 0L;
        if ( (path.length() > 1) && ((path.charAt(0)=='/') || (path.charAt(1) == ':') || path.startsWith("\\")  || (VFSFileFactory.checkIfVFile(path))) )  {
            String localpath = path.toLowerCase();
            if ( localpath.startsWith("ram:"))  {
                Map vfsdata = GetVFSMetadata("ram");
                String limit = (String)vfsdata.get("Limit");
                // The "Limit" entry of the VFS metadata is a string. Long.valueOf throws
                // NumberFormatException if it is not plain digits, and the result is unboxed into
                // the long.
                totalSpace = Long.valueOf(limit);
            }
            else{
               // A file-system path must exist; File.getTotalSpace then reports the size of the
               // partition that holds it.
               File newFile = new File(path);
               if (newFile.exists())
                    totalSpace = newFile.getTotalSpace();
               else throw new InvalidFuncionArgumentException("GetTotalSpace", path);
            }
            RequestMonitorEventProcessor.onFunctionEnd("GetTotalSpace");
            return totalSpace;
        }
        else throw new InvalidFuncionArgumentException("GetTotalSpace", path);
    }

    /*
     * For memory files this returns the free memory of the virtual file system.
     */
    public final long GetFreeSpace ( String path ) {
        // Same path rules and event order as GetTotalSpace, under the GET_FREE_SPACE permission.
        // The in-memory branch reads the "Free" entry instead of "Limit".
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_FREE_SPACE);
        RequestMonitorEventProcessor.onFunctionStart("GetFreeSpace");
        long freeSpace = 0l;
        if ( (path.length() > 1) && ((path.charAt(0)=='/') || (path.charAt(1) == ':') || path.startsWith("\\") || (VFSFileFactory.checkIfVFile(path))) ) {
            String localpath = path.toLowerCase();
            if ( localpath.startsWith("ram:")) {
                Map vfsdata = GetVFSMetadata("ram");
                String free = (String)vfsdata.get("Free");
                freeSpace = Long.valueOf(free);
            }
            else{
               // Only existing paths are measured; File.getFreeSpace reports the unallocated bytes
               // of the partition that holds the path.
               File newFile = new File(path);
               if (newFile.exists())
                   freeSpace = newFile.getFreeSpace();
               else throw new InvalidFuncionArgumentException("GetFreeSpace", path);
            }
            RequestMonitorEventProcessor.onFunctionEnd("GetFreeSpace");
            return freeSpace;
        }
        else throw new InvalidFuncionArgumentException("GetFreeSpace", path);
    }


    /**
     * The function name is upper-cased on construction, so "GetTotalSpace" is stored as
     * "GETTOTALSPACE"; the argument is kept as passed.
     */
    public static class InvalidFuncionArgumentException extends ApplicationException {
       public final String functionname;
       public final String argument;

       public InvalidFuncionArgumentException( String functionname, String argument) {
           this.functionname = functionname.toUpperCase(); this.argument = argument;
       }
    }

    /**
     * Carries the file-system type name that was expected; GetVFSMetadata passes "ram".
     */
    public static class InvalidFileSystemTypeException extends ApplicationException {
        public final String filesystemtype;

        public InvalidFileSystemTypeException(String filesystemtype) {
            this.filesystemtype = filesystemtype;
        }
     }


    /**
     * A String is taken as a sort type and sorted ascending. A UDF is used as the comparator. Any
     * other value, null included, returns false and leaves the list unsorted.
     */
    public static boolean ArraySort( List v, Object sortTypeOrFunction )
    {
        if ( sortTypeOrFunction instanceof String )
            return ArraySort( v, (String) sortTypeOrFunction, "asc" );
        else if  ( sortTypeOrFunction instanceof UDFMethod)
            return Array.ArraySort( v, (UDFMethod)sortTypeOrFunction );
        else return false;
    }

    /**
     * Passes false for localeSensitive.
     */
    public static boolean ArraySort( List v, String sort_type, String sort_order )
    {
      return ArraySort(v, sort_type, sort_order, false);
    }

    public static boolean ArraySort( List v, String sort_type, String sort_order, boolean localeSensitive )
    {
        return Array.ArraySort(v, sort_type, sort_order, localeSensitive);
    }

    public static void ArrayEach(List v, UDFMethod function) {
        Array.ArrayEach(v,function);
    }

    public static List ArrayFilter(List v, UDFMethod function) {
        return Array.ArrayFilter(v,function);
    }

    public static Map StructFilter(Map v, UDFMethod function){
        return Struct.StructFilter(v, function);
    }

    /**
     * Default comma delimiter and no empty fields; the overloads below let the page pick each in
     * turn.
     */
    public static String ListFilter(String v, UDFMethod function){
        return ListFunc.ListFilter(v, function, ",", false);
    }

    public static String ListFilter(String v, UDFMethod function, String delimiter){
        return ListFunc.ListFilter(v, function, delimiter, false);
    }

    public static String ListFilter(String v, UDFMethod function, String delimiter, boolean includeEmptyFields){
         return ListFunc.ListFilter(v, function, delimiter, includeEmptyFields);
    }

    public static List ArrayMap( List list, UDFMethod mapFunc ) {
         return Array.ArrayMap( list, mapFunc );
    }

    public static Map StructMap( Map struct, UDFMethod mapFunc ) {
         return Struct.StructMap( struct, mapFunc );
    }

    /**
     * Same defaults as ListFilter: comma delimiter, empty fields skipped.
     */
    public static String ListMap( String list, UDFMethod mapFunc ) {
         return ListFunc.ListMap( list, mapFunc, ",", false );
    }

    public static String ListMap( String list, UDFMethod mapFunc, String delimiter ) {
         return ListFunc.ListMap( list, mapFunc, delimiter, false );
    }

    public static String ListMap( String list, UDFMethod mapFunc, String delimiter,
                                  boolean includeEmptyField) {
         return ListFunc.ListMap( list, mapFunc, delimiter, includeEmptyField );
    }

    /**
     * The initial value passed on is null; the three-argument form supplies one.
     */
    public static Object ArrayReduce( List list, UDFMethod reduceFunc ) {
         return Array.ArrayReduce( list, reduceFunc, null );
    }

    public static Object ArrayReduce( List list, UDFMethod reduceFunc, Object initialVal )
    {
         return Array.ArrayReduce( list, reduceFunc, initialVal );
    }

    public static Object StructReduce( Map struct, UDFMethod reduceFunc ) {
         return Struct.StructReduce( struct, reduceFunc, null );
    }

    public static Object StructReduce( Map struct, UDFMethod reduceFunc, Object initialVal )
    {
         return Struct.StructReduce( struct, reduceFunc, initialVal );
    }

    /**
     * Default initial value null, comma delimiter and empty fields skipped, filled in one at a
     * time by the longer overloads.
     */
    public static Object ListReduce( String list, UDFMethod reduceFunc ) {
         return ListFunc.ListReduce( list, reduceFunc, null, ",", false );
    }

    public static Object ListReduce( String list, UDFMethod reduceFunc, Object initialVal )
    {
         return ListFunc.ListReduce( list, reduceFunc, initialVal, ",", false );
    }

    public static Object ListReduce( String list, UDFMethod reduceFunc, Object initialVal,
                                     String delimiter )
    {
         return ListFunc.ListReduce( list, reduceFunc, initialVal, delimiter, false );
    }

    public static Object ListReduce( String list, UDFMethod reduceFunc, Object initialVal,
                                               String delimiter, boolean includeEmptyField )
      {
           return ListFunc.ListReduce( list, reduceFunc, initialVal, delimiter, includeEmptyField );
      }

    public boolean ArraySwap(List array, int position1,int position2)
    {
      return Array.ArraySwap(array, position1, position2);
    }

    /**
     * All three conditions must hold: debugging enabled, show-debug on, and the client address
     * accepted by isValidIP. Any exception here, including a missing service, prints its stack
     * trace and yields false instead of failing the page.
     */
    public final boolean IsDebugMode() {
           try {
               DebuggingService ds = (DebuggingService) ServiceFactory.getDebuggingService();
               return (ds.isEnabled() && ds.getShowdebug() && ds.isValidIP(pageContext.getRequest().getRemoteAddr()));
          } catch (Exception e) {
               e.printStackTrace();
               return false;
          }
    }

    /**
     * The left expression is evaluated first, and any failure in it, not only an undefined
     * variable, is swallowed. A non-null result is returned. Otherwise, when evalRHS is false,
     * dValue comes back as literal text. When evalRHS is true, dValue is evaluated as an
     * expression and a failure there gives null. With expr "a.b" undefined and dValue "1+1",
     * evalRHS false returns the text "1+1" and true returns what evaluating "1+1" gives.
     */
    public Object _isDefinedElvis(String expr, String dValue, boolean evalRHS) throws ParseException
    {
        Object retValue = null;

        //see if expr can be evaluated -- if not, evaluate dValue if asked to
        //if the value is a runtime error - ignore it as well

        try {
            retValue = ExprClassLoader.evaluate(expr, this);
        }
        catch (UndefinedVariableException udException) {
            //that is OK, do not bother
        }
        catch (Exception ex){}

        if(retValue != null)
            return retValue;

        if(!evalRHS)
            return dValue;


        try {
            retValue = ExprClassLoader.evaluate(dValue, this);
        }
        catch (Exception ex){ /* exceptions are ignored because this goes along with the exception suppression before */}

        return retValue;
    }

    /**
     * A variable found by findAttribute gives true. Otherwise the name is checked so that a
     * missing variable can be told apart from a malformed name: a well-formed name gives false,
     * and text the variable lexer rejects throws InvalidVariableNameException.
     */
    public final boolean IsDefined(String var)
    {
        Object   value = pageContext.findAttribute(var);
        if ( value != null )  return true;

        if ( CFVariableLexer.isValidVariableName(var))
            return false;
        else
            throw new InvalidVariableNameException(var, "IsDefined");
    }

    public final boolean isDefinedCanonicalVariable(Variable var) {
       return _isDefined(var);
    }

   /**
    * First tries the variable's value as a map that holds the key. Any failure, such as an
    * undefined variable or a value that is not a map, just means false. When that fails, the pair
    * of variable name and key is resolved through the symbol table as a split name, and any
    * non-null result counts as defined.
    */
   public final boolean isDefinedCanonicalVariableAndKey(Variable var, String key, String canonicalUnifiedName)  {
       boolean result = false;

       try {
           result = Cast._Map(_get(var)).containsKey(key);
       }
       catch(Exception nogo) {
       }

       if (!result) {
  	      Object o = pageContext.SymTab_resolveSplitName(new String[] {var.name, key});
		  if (o != null)
		      result = true;
       }
       return result;
   }

   /**
    * Only UndefinedVariableException maps to false; other exceptions from the lookup propagate. A
    * variable that resolves to null also gives false.
    */
   public final boolean isDefinedCanonicalName(String canonicalUnifiedName)  {
        try {
            Object o = _get(canonicalUnifiedName);
            return (o != null);
       }  catch (UndefinedVariableException nogo) {
           return false;
       }
   }

   public final boolean IsUserInRole(Object role) {
        return UserUtils.isUserInRole(role);
    }


    /**
     * Thrown by SetEncoding and GetEncoding when the scope name is neither FORM nor URL.
     */
    public static class FormURLScopeOnlyException extends ExpressionException {
        
    }

    /**
     * Wraps the IOException from re-reading the form scope and keeps the charset that was being
     * applied.
     */
    public static class FormParsingIOException extends ExpressionException
    {

        public String charset = null;

        public FormParsingIOException(String encoding, Throwable cause)
        {
            super(cause);
            charset = encoding;
        }
    }
    
    /**
     * name holds the built-in that received a null date, such as "DateAdd".
     */
    public static class InvalidDateException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String name;

        InvalidDateException(String name) {
            this.name = name;
        }
    }

    public final String GetUserRoles() {
        return UserUtils.getUserRoles();
    }
    
    public final boolean IsUserLoggedIn() {
        // Logged in means GetAuthUser returned anything other than the empty string.
        return !"".equals(GetAuthUser());
    }

    public final boolean IsUserInAnyRole(String roleList) {
        return UserUtils.isUserInAnyRole(roleList);
    }
    
    public final String GetAuthUser() {
        return UserUtils.getAuthUser();
    }

    /**************************************************************
     * Query functions
     **************************************************************/
    public static boolean IsQuery(Object q) {
        return QueryFunction.IsQuery(q);
    }

    public final QueryTable QueryNew(String collist) {
        return QueryFunction.QueryNew(collist);
    }

    public final QueryTable QueryNew(String collist, String coltype) {
        return QueryFunction.QueryNew(collist, coltype);
    }

    /**
     * A null or blank type list selects the untyped QueryNew. Row data, when not null, is added
     * right after creation through QueryFunction.QueryAddRow, so a failure there throws and no
     * query is returned.
     */
    public final QueryTable QueryNew(String collist, String coltype, Object rowData) {
        QueryTable result = null;
        if (coltype != null && coltype.trim().length() != 0) {
            result = QueryFunction.QueryNew(collist, coltype);
        } else {
            result = QueryFunction.QueryNew(collist);
        }
        if (rowData != null) {
            QueryFunction.QueryAddRow(result, rowData);
        }
        return result;
    }

    public final int QueryAddRow(Object query) {
        return QueryFunction.QueryAddRow(query);
    }

    public final int QueryAddColumn(Object query, String columnName, List elements) {
        return QueryFunction.QueryAddColumn(query, columnName, elements);
    }

    public final int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
        return QueryFunction.QueryAddColumn(query, columnName, columnType, elements);
    }

    /**
     * A String or Number argument is taken as a row count; anything else as row data.
     */
    public final int QueryAddRow(Object query, Object obj) {
        if (obj instanceof String) {
            // Integer.parseInt accepts only plain integer text, so "2.5" or " 3" throws
            // NumberFormatException. The Number branch truncates, so 2.9 adds 2 rows.
            int intValue = Integer.parseInt((String) obj);
            return QueryFunction.QueryAddRow(query, intValue);
        } else if (obj instanceof Number) {
            int intValue = ((Number) obj).intValue();
            return QueryFunction.QueryAddRow(query, intValue);
        }
        return QueryFunction.QueryAddRow(query, obj);
    }

    public final Struct QueryGetRow(Object query, int rowNum) {
        return QueryFunction.QueryGetRow(query, rowNum);
    }

    public final boolean QuerySetCell(Object query, String column_name, Object value) {
        return QueryFunction.QuerySetCell(query, column_name, value);
    }

    public final boolean QuerySetCell(Object query, String column_name, Object value, int row_number) {
        return QueryFunction.QuerySetCell(query, column_name, value, row_number);
    }

    /**
     * Convert query to struct: pages, total, startrow, endrow, records, columns[] columns[]: column names rows[]: the arrays of values
     */
    public final Struct QueryConvertForGrid(Object gridQuery, double pageNum, double pageSize) {
        return QueryFunction.QueryConvertForGrid(gridQuery, pageNum, pageSize);
    }

    /**
     * Sets the encoding on the specified scope ("FORM" or "URL") to the specified encoding.
     * 
     * @param scope
     *          The specified scope on which to set the encoding.
     * @param charset
     *          The charset to set on the specified scope.
     * @throws FormParsingIOException
     *          if an IOException is caught attempting to read the contents of the form scope.
     * @throws FormURLScopeOnlyException
     *          if the specified scope is neither "FORM" or "URL".
     */
    public final void SetEncoding(String scope, String charset) {
        // Scope names match in any case. If the scope object is not present, nothing happens and
        // no error is raised.
        if ("FORM".equalsIgnoreCase(scope)) {
            FormScope s = (FormScope) pageContext.findAttribute("FORM");
            if (s != null) {
                try {
                    FusionContext current = FusionContext.getCurrent();
                    // The form scope is re-read with the new charset using the current request and
                    // application from FusionContext; an IOException during that read becomes
                    // FormParsingIOException.
                    s.setEncoding(charset, current.request, current.application);
                } catch (IOException e) {
                    throw new FormParsingIOException(charset, e);
                }
            }
        } else if ("URL".equalsIgnoreCase(scope)) {
            UrlScope s = (UrlScope) pageContext.findAttribute("URL");
            if (s != null) {
                s.setEncoding(charset);
            }
        } else {
            throw new FormURLScopeOnlyException();
        }
    }

    /**
     * Gets the encoding for the specified scope ("FORM" or "URL").
     * 
     * @param scope
     *          The specified scope for which to retrieve the current encoding.
     * @return The current encoding character set.
     * @throws FormURLScopeOnlyException
     *          if the specified scope is neither "FORM" or "URL".
     */
    public final String GetEncoding(String scope) {
        // When the scope is absent or has no encoding set, the runtime's default charset is
        // returned, so the result is never null unless the default itself is.
        String charset = null;
        if ("FORM".equalsIgnoreCase(scope)) {
            FormScope s = (FormScope) pageContext.findAttribute("FORM");
            if (s != null) {
                charset = s.getEncoding();
            }
        } else if ("URL".equalsIgnoreCase(scope)) {
            UrlScope s = (UrlScope) pageContext.findAttribute("URL");
            if (s != null) {
                charset = s.getEncoding();
            }
        } else {
            throw new FormURLScopeOnlyException();
        }
        if (charset == null) {
            charset = RuntimeServiceImpl.getDefaultCharset();
        }
        return charset;
    }

    /**
     * Used by the one-argument URLDecode. The URL scope's encoding wins, then the form scope's,
     * then the runtime default.
     */
    private String getRequestCharset() {
        UrlScope us = (UrlScope) pageContext.findAttribute("URL");
        if (us != null && us.getEncoding() != null)
            return us.getEncoding();
        FormScope fs = (FormScope) pageContext.findAttribute("FORM");
        if (fs != null && fs.getEncoding() != null)
            return fs.getEncoding();
        return RuntimeServiceImpl.getDefaultCharset();
    }

    /**
     * Only numbers, strings, characters, booleans and dates count; null, structs, arrays and
     * queries give false.
     */
    public static boolean IsSimpleValue(Object obj) {
        return obj instanceof Number ||
            obj instanceof String ||
            obj instanceof Character ||
            obj instanceof Boolean ||
            obj instanceof Date;
    }

    /**
     * A UTC date-time stays UTC by producing a UTCOleDate; any other Date becomes a plain OleDate.
     */
    public static OleDate CreateODBCDate(Date date) {
        if (date instanceof UTCOleDateTime)
            return new UTCOleDate(date);
        return new OleDate(date);
    }

    public final OleDateTime CreateDate(int y, int m, int d) {
        return DateUtils.createDate(y, m, d);
    }

    /**
     * A UTC date-time is returned as the same instance, not a new object; any other Date is
     * wrapped in a new OleDateTime.
     */
    public static OleDateTime CreateODBCDateTime(Date date) {
        if (date instanceof UTCOleDateTime)
            return (UTCOleDateTime) date;
        return new OleDateTime(date);
    }

    public final OleDateTime CreateDateTime(int y, int mon, int d, int h, int min, int s) {
        return DateUtils.createDateTime(y, mon, d, h, min, s);
    }

    /**
     * Same UTC split as CreateODBCDate, producing a time value.
     */
    public static OleTime CreateODBCTime(Date date) {
        if (date instanceof UTCOleDateTime)
            return new UTCOleTime(date);
        return new OleTime(date);
    }

    public final OleDateTime CreateTime(int hour, int min, int sec) {
        return DateUtils.createTime(hour, min, sec);
    }

    // Result is expressed in days
    public final double CreateTimeSpan(double days, double hour, double min, double sec) {
        // Everything is folded into days. For 1 day, 12 hours, 30 minutes and 0 seconds: (0/60 +
        // 30)/60 = 0.5 hours, plus 12 gives 12.5, divided by 24 gives 0.520833, so the span is
        // 1.520833 days.
        return days + ((sec / 60. + min) / 60. + hour) / 24;
    }

    public final OleDateTime Now() {
        // Wall-clock milliseconds, so the value follows any change to the system clock.
        return new OleDateTime(System.currentTimeMillis());
    }

    public final int DatePart(String datepart, Date date) {
        // A null date is rejected here with the function name before DateUtils is reached.
        if (date == null)
            throw new InvalidDateException("DatePart");
        return DateUtils.getDatePart(datepart, date);
    }

    public final OleDateTime DateAdd(String datepart, String units, Date date)
    throws NumberFormatException {
        if (date == null)
            throw new InvalidDateException("DateAdd");
        return DateUtils.addDate(datepart, units, date);
    }

    public final OleDateTime DateConvert(String conversionType, Date date) {
        if (date == null)
            throw new InvalidDateException("DateConvert");
        return DateUtils.convertDate(conversionType, date);
    }

    /**
     * The underscore forms take the date first and call the public form with the arguments
     * reordered; they add no checks of their own.
     */
    public final int _datePart(Date date, String datepart) {
        return DatePart(datepart, date);
    }

    public final OleDateTime _dateAdd(Date date, String datepart, String units)
    throws NumberFormatException {
        return DateAdd(datepart, units, date);
    }

    public final OleDateTime _dateConvert(Date date, String conversionType) {
        return DateConvert(conversionType, date);
    }

    public final long _dateDiff(Date dateFrom, String datepart, Date date) {
        // The arguments are swapped relative to this method's own list: the second date becomes
        // date1 and the first becomes date2 of DateDiff.
        return DateDiff(datepart, date, dateFrom);
    }

    public final int DateCompare(Date date1, Date date2) {
        // Both dates must be present, otherwise InvalidDateException names DateCompare.
        if (date1 == null || date2 == null)
            throw new InvalidDateException("DateCompare");
        return DateUtils.compareDate(date1, date2);
    }

    public final int DateCompare(Date date1, Date date2, String part)
    throws IllegalDateArgumentException {
        if (date1 == null || date2 == null)
            throw new InvalidDateException("DateCompare");
        
        return DateUtils.compareDate(date1, date2, part);
    }

    /**
     * The date order is passed through unchanged to DateUtils.getDateDiff, so swapping the dates
     * changes the sign of the result rather than failing.
     */
    public final long DateDiff(String datepart, Date date1, Date date2)
    throws IllegalDateArgumentException {
        if (date1 == null || date2 == null)
            throw new InvalidDateException("DateDiff");
        
        return DateUtils.getDateDiff(datepart, date1, date2);
    }

    public final int Year(Date date) {
        return DateUtils.getYear(date);
    }

    public final int Quarter(Date date) {
        return DateUtils.getQuarter(date);
    }

    public final int Month(Date date) {
        return DateUtils.getMonth(date);
    }

    public final int Week(Date date) {
        return DateUtils.getWeekOfYear(date);
    }

    public final int Day(Date date) {
        return DateUtils.getDayOfMonth(date);
    }

    public final int Hour(Date date) {
        return DateUtils.getHour(date);
    }

    public final int Minute(Date date) {
        return DateUtils.getMinute(date);
    }

    public final int Second(Date date) {
        return DateUtils.getSecond(date);
    }

    public final int DayOfWeek(Date date) {
        return DateUtils.getDayOfWeek(date);
    }

    public final int FirstDayOfMonth(Date date) {
        return DateUtils.getFirstDayOfMonth(date);
    }

    public final String DayOfWeekAsString(int dayofweek) {
        return DayOfWeekAsString(dayofweek, null);
    }

    public final String DayOfWeekAsString(int dayofweek, String locale) {
        // A null locale is replaced by the page's current locale string.
        if (locale == null)
            locale = GetLocale();
        return DateUtils.getDayOfWeekAsString(dayofweek, locale);
    }

    public final String MonthAsString(int month) {
        return MonthAsString(month, null);
    }

    public final String MonthAsString(int month, String locale) {
        if (locale == null)
            locale = GetLocale();
        return DateUtils.getMonthAsString(month, locale);
    }

    public final int DayOfYear(Date date) {
        return DateUtils.getDayOfYear(date);
    }

    public final int DaysInMonth(Date date) {
        return DateUtils.getDaysInMonth(date);
    }

    public final int DaysInYear(Date date) {
        return DateUtils.getDaysInYear(date);
    }
    public static boolean IsLeapYear(int year) {
        return DateUtils.isLeapYear(year);
    }
    
    public static boolean IsNumeric(Object runtimeValue) {
        return internalIsNumeric(runtimeValue);
    }

    public static boolean IsNumericDate(Object runtimeValue) { 
        return internalIsNumericDate(runtimeValue);
    }

    public static boolean IsDate(Object o) {
        return DateUtils.isDate(o);
    }
    
    public final double getNumericDate(String date){
        return DateUtils.getNumericDate(date);
    }

    public static Date ParseDateTime(String date) {
        return DateUtils.parseDateTime(date);
    }
    

    public static Date ParseDateTime(String date, String format) {
        return DateUtils.parseDateTime(date, format);
    }

    public final String DateFormat(Date date) {
        // The default mask is "dd-mmm-yy".
        return DateFormat(date, "dd-mmm-yy");
    }

    /**
     * A null date gives the empty string. Formatting always runs with the "English (US)" locale,
     * whatever SetLocale chose; LSDateFormat is the locale-aware form.
     */
    public final String DateFormat(Date date, String mask) {
        if (date == null)
            return "";
        return LSDateFormat(date, mask, "English (US)");
    }

    public final String TimeFormat(Date date) {
        return TimeFormat(date, "hh:mm tt");
    }

    public final String TimeFormat(Date date, String mask) {
        // Like DateFormat this always formats with "English (US)", but it does not check for null
        // itself and leaves that to LSTimeFormat.
        return LSTimeFormat(date, mask, "English (US)");
    }

    public final String DateTimeFormat(Date date) {
        // The default mask "dd-MMM-yyyy HH:nn:ss" is the same one the one-argument
        // LSDateTimeFormat uses.
        return DateTimeFormat(date, "dd-MMM-yyyy HH:nn:ss");
    }

    public final String DateTimeFormat(Date date, String mask) {
        return LSDateTimeFormat(date, mask, "English (US)");
    }
    
    /**
     * The time zone string is passed on to DateUtils.formatDateTime; the locale is again fixed to
     * "English (US)".
     */
    public final String DateTimeFormat(Date date, String mask, String timeZone) {
        return LSDateTimeFormat(date, mask, "English (US)", timeZone);
    }

    public final String LSDateTimeFormat(Date date) {
        return LSDateTimeFormat(date, "dd-MMM-yyyy HH:nn:ss", null);
    }

    public final String LSDateTimeFormat(Date date, String mask) {
        return LSDateTimeFormat(date, mask, null);
    }

    public final String LSDateTimeFormat(Date date, String mask, String locale) {
        return LSDateTimeFormat(date, mask, locale, null);
    }

    /**
     * Formats the date with the given mask, locale (current locale if null) and time zone.
     */
    public final String LSDateTimeFormat(Date date, String mask, String locale, String timeZone) {
        // A null date returns the empty string before any locale lookup.
        if (date == null)
            return "";
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale != null ? locale : GetLocale());
        return DateUtils.formatDateTime(date, mask, cflocale, timeZone);
    }

    public final boolean LSIsDate(Object o)
    {
        return LSIsDate(o, null);
    }

    /**
     * A Date object is accepted without any locale check. A string made only of a number, such as
     * "12345", is rejected before locale parsing. An unknown locale name gives false rather than
     * an error, and any other type, null included, gives false.
     */
    public final boolean LSIsDate(Object o, String loc)
    {
        if (o instanceof Date) {
            return true;
        }
        if (o instanceof String) {
            if (CFLocaleBase.isNumberOnly((String) o))
                return false;
            try {
                CFLocale cflocale = cfLocaleMgr.getCFLocale(loc != null ? loc : GetLocale());
                return cflocale.IsDate((String) o);
            } catch (CFLocaleMgrException e) {
                 return false;
            }
        } else {
            return false;
        }
    }
 
     public final String LSParseCurrency(String currency)
     {
      return LSParseCurrency(currency,null);
     }
    
     /**
      * A named locale is resolved through the locale manager and may throw for an unknown name;
      * without one the page locale is used. A currency format failure is rethrown wrapped in
      * RuntimeWrapper.
      */
     public final String LSParseCurrency(String currency,String loc)
     {
    Locale locale;
        if (loc != null)
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        locale = cflocale.GetJavaLocaleObj();
    }
    else
    {
       locale = GetLocaleObj();
       
        }
    String currStr;
    try {
            currStr = currfuncs.LSParseCurrency(locale,currency);
    } catch (CFLocaleCurrencyFormatException ce) {
        throw new RuntimeWrapper(ce);
    }
    return currStr;
    }
    
    public final String LSParseEuroCurrency(String currency)
    {
        return LSParseEuroCurrency(currency,null);
    }

     /**
      * The locale is turned into a "language_country" key such as "de_DE". If the currency helper
      * maps that key to a euro-zone locale, parsing uses it; otherwise the call falls back to
      * LSParseCurrency with the same loc argument.
      */
     public final String LSParseEuroCurrency(String currency,String loc) 
    {
        Locale currLocale;
        if (loc != null)
        {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            currLocale = cflocale.GetJavaLocaleObj();
        }
    else
    {
       currLocale = GetLocaleObj();
       
            }
        String locString = currLocale.getLanguage() + "_" + currLocale.getCountry();
         Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
      if (eurolocale !=null)
    {
     return currfuncs.LSParseCurrency(eurolocale,currency);
    }    
    else
    {
    /*
    * If input is not a Euro-zone country/Language then behavior is similar to
    * LSParseCurrency
    */
    return LSParseCurrency(currency, loc);
    }

    }

    public final boolean LSIsCurrency(String currency)
    {
        return LSIsCurrency(currency,null);
    }

     /**
      * The locale is tried first. Only when that fails and the euro-zone locale for the same key
      * exists and differs from it is the test repeated with the euro locale, so a locale is never
      * tested twice.
      */
     public final boolean LSIsCurrency(String currency,String loc) 
    {
        Locale locale;
        if (loc == null)
        {
            locale = GetLocaleObj();
        }
    else
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        locale = cflocale.GetJavaLocaleObj();
            }
    if (!currfuncs.IsCurrency(locale,currency))
        {
        String locString = locale.getLanguage() + "_" + locale.getCountry();
        Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
        if ((eurolocale !=null) && !eurolocale.equals(locale))
            {
                return     currfuncs.IsCurrency(eurolocale,currency);
        }
        else
            {
            return false;
        }
    }
        return true;
    }
    
    public static OleDateTime internal_LSParseDateTime(String date, Locale javaLocaleObj) {
        return DateUtils.parseDateTime(date, javaLocaleObj);
    }

    public final OleDateTime LSParseDateTime(String date) {
        return LSParseDateTime(date, null);
    }

    public final OleDateTime LSParseDateTime(String date, String loc) {
        return LSParseDateTime(date, loc, null);
    }

    /**
     * When a format is given it decides the parse, otherwise the locale's own parsing rules do.
     * Both locale lookup and date parse failures are rethrown wrapped in RuntimeWrapper.
     */
    public final OleDateTime LSParseDateTime(String date, String loc, String format) {
        try {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc != null ? loc : GetLocale());
            if (format != null) {
                return cflocale.ParseDateTime(date, format);
            }
            return cflocale.ParseDateTime(date);
        } catch (CFLocaleBase.InvalidDateTimeException e) {
            throw new RuntimeWrapper(e);
        } catch (CFLocaleMgrException e) {
            throw new RuntimeWrapper(e);
        }
    }

    /**
     * The locale name is resolved directly, with no fallback to the page locale. An empty value
     * formats as zero through formattableDouble.
     */
    public final String LSCurrencyFormat(Object num, String type, String loc) {
        String stringCurrency;
        try {
            Locale locale = cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
            stringCurrency = currfuncs.LSCurrencyFormat(locale,formattableDouble(num),type);
        } catch (CFLocaleParseCurrencyException ce) {
            throw new RuntimeWrapper(ce);
        }
        return stringCurrency;
    }
    
    public final String LSCurrencyFormat(Object num, String type) {
        String stringCurrency;
        try {
            Locale locale = GetLocaleObj();
            stringCurrency = currfuncs.LSCurrencyFormat(locale, formattableDouble(num), type);    
        } catch (CFLocaleParseCurrencyException ce) {
            throw new RuntimeWrapper(ce);
        }
        return stringCurrency;
        
    }

    /**
     * The default currency type is "local".
     */
    public final String LSCurrencyFormat(Object num) {
        return LSCurrencyFormat(num, "local");
    }

    public final String LSEuroCurrencyFormat(Object num) {
        return LSEuroCurrencyFormat(num, "Local");
    }

    public final String LSEuroCurrencyFormat(Object num, String type) {
        return LSEuroCurrencyFormat(num, type, null);
    }

    /**
     * Same euro-zone routing as LSParseEuroCurrency. The fallback keeps the caller's locale when
     * one was given and otherwise uses the page locale.
     */
    public final String LSEuroCurrencyFormat(Object num, String type, String loc) {
        Locale locale;
        if (loc != null)
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        locale = cflocale.GetJavaLocaleObj();
    }
    else
    {
       locale = GetLocaleObj();
       
    }
    
    String locString = locale.getLanguage() + "_" + locale.getCountry();
         Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
    
      
      if (eurolocale !=null)
    {
     return currfuncs.LSCurrencyFormat(eurolocale, formattableDouble(num), type);
    }    
    else
    {
    /*
    * If input is not a Euro-zone country/Language then behavior is similar to
    * LSCurrencyFormat
    */
    return loc != null ? LSCurrencyFormat(num, type, loc) : LSCurrencyFormat(num, type);
    }

    }

    public final String LSDateFormat(Object date) {
        // Formats with the locale's default date style; the mask overloads below pick a pattern.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
        return DateUtils.formatDate(date, cflocale);
    }

    public final String LSDateFormat(Object date, String mask) {
        return LSDateFormat(date, mask, null);
    }

    public final String LSDateFormat(Object date, String mask, String loc) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc != null ? loc : GetLocale());
        return DateUtils.formatDate(date, cflocale, mask);
    }

    public final String LSTimeFormat(Object date) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
        return DateUtils.formatTime(date, cflocale);
    }

    public final String LSTimeFormat(Object date, String mask) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
        return DateUtils.formatTime(date, mask, cflocale);
    }

    public final String LSTimeFormat(Object date, String mask, String loc) {
        // Unlike LSDateFormat, a null loc is passed to the locale manager as is, with no fallback
        // to the page locale.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        return DateUtils.formatTime(date, mask, cflocale);
    }

    public final String LSNumberFormat(Object value, String mask) {
        return LSNumberFormat(value, mask, null);
    }

    /**
     * An empty value formats as zero. Any exception from the locale formatter, such as a bad mask,
     * gives the empty string rather than an error.
     */
    public final String LSNumberFormat(Object value, String mask, String locale) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale != null ? locale : GetLocale());
        double number = formattableDouble(value);
        try {
            return cflocale.FormatNumber(number, mask);
        } catch (Exception e) {
            return "";
        }
    }
    

    public final String LSNumberFormat(Object value) 
    {
        Locale loc = GetLocaleObj();
        // With no mask, NumberFormatter receives the Java locale object and decides the layout.
        return NumberFormatter.format(value, loc);
    }

    public final double LSParseNumber(String NumberAsString)
    throws CFLocaleMgrException
    {
        String cfstring = GetLocale();
        CFLocale cflocale = cfLocaleMgr.getCFLocale(cfstring);
        return cflocale.ParseNumber(NumberAsString);

    }

    

    /**
     * function that allows number parsing according to given locale .
     * @param NumberAsString -string which contains the number
     * @param locale
     */

    public final double LSParseNumber(String NumberAsString,String locale)
    throws CFLocaleMgrException
    {
        // The locale manager may throw CFLocaleMgrException for an unknown locale name, and this
        // method declares it.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        return cflocale.ParseNumber(NumberAsString);
    }

    /**
     * function to see whether given string is a number according to the current locale.
     * @param NumberAsString
     */

    public final boolean LSIsNumeric(Object NumberAsString)
    {
        return LSIsNumeric(NumberAsString,null);
    }

    public final boolean LSIsNumeric(Object NumberAsString, String locale)
    {
        // A null locale means the page locale string.
        if (locale == null)
             locale = GetLocale();
        
        return NumberFormatter.isNumeric(NumberAsString, locale);
        
    }

    
    
    public final Map GetTimeZoneInfo()
    {
        return DateUtils.getTimeZoneInfo();
    }

    public final String NumberFormat(Object value, String mask)
    {
          // An empty value formats as zero; NumberFormatter applies the mask.
          return NumberFormatter.format(formattableDouble(value), mask);
    }

    // An empty value formats as zero
    private double formattableDouble(Object value) {
        // Cast._String runs first, so an empty string, and any value whose string form is empty,
        // becomes 0.0 before numeric conversion.
        if (Cast._String(value).length()==0) return 0.0;
        return Cast._double(value);
    }

    public final String NumberFormat(Object value)
    {
        return NumberFormatter.format(value);
    }
    
    /**
     * Only the chosen branch is evaluated, so the other string may refer to variables that do not
     * exist.
     */
    public final Object IIf(boolean condition, String expr1, String expr2) throws ParseException {
        return condition ? this.Evaluate(expr1) : this.Evaluate(expr2);
    }
    

    /**
     * argValue is the rejected number; validatePositive throws it for Log and Log10.
     */
    public static class InvalidNumberFormatException
        extends ExpressionException
    {

        public double argValue;

        InvalidNumberFormatException(double argValue)
        {
            this.argValue = argValue;
        }
    }

    /**
     * num is the 1-based position of the bad argument and low and high are the inclusive bounds;
     * BitSHLN reports num 2 with bounds 0 and 31.
     */
    public static class InvalidArgumentException
        extends ExpressionException
    {

        public String functionName;
        public int argValue;
        public int num;
        public int low;
        public int high;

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
     * The expression is compiled and run against this page, so its variable references resolve in
     * this page's scopes.
     */
    final public Object Evaluate(String expr) throws coldfusion.compiler.ParseException
    {
    	return ExprClassLoader.evaluate(expr,this);
    }

    final public Object PrecisionEvaluate(String expr) throws coldfusion.compiler.ParseException
    {
    	return PrecisionEvalExprClassLoader.evaluate(expr,this);
    }

    /**
     * Each string is evaluated in order, so side effects such as assignments in every expression
     * take place. Only the last result is returned, and an empty array returns null.
     */
    final public Object evaluateVaradic(String[] expert) throws coldfusion.compiler.ParseException
    {
        Object result = null;
        for(int i = 0;i < expert.length; i++){
	    result = Evaluate(expert[i]);
	}
	return result;
    }

    /**
     * Same loop as evaluateVaradic but through the precision evaluator.
     */
    final public Object precisionEvaluateVaradic(String[] expert) throws coldfusion.compiler.ParseException
    {
        Object result = null;
        for(int i = 0;i < expert.length; i++){
	    result = PrecisionEvaluate(expert[i]);
	}
	return result;
    }

    public static String ListAppend(String s, String val)
    {
        return ListFunc.ListAppend(s, val, ",");
    }
    public static String ListAppend(String s, String val, String delim)
    {
        return ListFunc.ListAppend(s, val, delim);
    }
    public static String ListChangeDelims(String s, String delim)
    {
        return ListFunc.ListChangeDelims(s, delim);
    }
    public static String ListChangeDelims(String s, String newd, String oldd)
    {
        return ListFunc.ListChangeDelims(s, newd, oldd, false);
    }
    public static String ListChangeDelims(String s, String newd, String oldd, boolean includeEmptyFields)
    {
        return ListFunc.ListChangeDelims(s, newd, oldd, includeEmptyFields);
    }
    public static int ListContains(String s, String subs)
    {
        return ListFunc.ListContains(s, subs, ",", false);
    }
    public static int ListContains(String s, String subs, String d)
    {
        return ListFunc.ListContains(s, subs, d, false);
    }
    public static int ListContains(String s, String subs, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListContains(s, subs, d, includeEmptyFields);
    }

    public static int ListContainsNoCase(String s, String subs)
    {
        return ListFunc.ListContainsNoCase(s, subs, ",", false);
    }
    public static int ListContainsNoCase(String s, String subs, String d)
    {
        return ListFunc.ListContainsNoCase(s, subs, d, false);
    }
    public static int ListContainsNoCase(String s, String subs, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListContainsNoCase(s, subs, d, includeEmptyFields);
    }
    public static String ListDeleteAt(String list, int position)
    {
        return ListFunc.ListDeleteAt(list, position, ",", false);
    }
    public static String ListDeleteAt(String s, int pos, String d)
    {
        return ListFunc.ListDeleteAt(s, pos, d, false);
    }
    public static String ListDeleteAt(String s, int pos, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListDeleteAt(s, pos, d, includeEmptyFields);
    }
    public static int ListFind(String s, String val)
    {
        return ListFunc.ListFind(s, val, ",", false);
    }
    public static int ListFind(String s, String val, String d)
    {
        return ListFunc.ListFind(s, val, d, false);
    }
    public static int ListFind(String s, String val, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListFind(s, val, d, includeEmptyFields);
    }
    public static int ListFindNoCase(String s, String val)
    {
        return ListFunc.ListFindNoCase(s, val, ",", false);
    }
    public static int ListFindNoCase(String s, String val, String d)
    {
        return ListFunc.ListFindNoCase(s, val, d, false);
    }
    public static int ListFindNoCase(String s, String val, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListFindNoCase(s, val, d, includeEmptyFields);
    }
    public static String ListFirst(String s)
    {
        return ListFunc.ListFirst(s, ",", false);
    }
    public static String ListFirst(String s, String delim)
    {
        return ListFunc.ListFirst(s, delim, false);
    }
    public static String ListFirst(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListFirst(s, delim, includeEmptyFields);
    }
    public static String ListGetAt(String s, int p)
    {
        return ListFunc.ListGetAt(s, p, ",", false);
    }
    public static String ListGetAt(String s, int p, String delim)
    {
        return ListFunc.ListGetAt(s, p, delim, false);
    }
    public static String ListGetAt(String s, int p, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListGetAt(s, p, delim, includeEmptyFields);
    }
    public static String ListInsertAt(String s, int p, String val)
    {
        return ListFunc.ListInsertAt(s, p, val, ",", false);
    }
    public static String ListInsertAt(String s, int p, String val, String d)
    {
        return ListFunc.ListInsertAt(s, p, val, d, false);
    }
    public static String ListInsertAt(String s, int p, String val, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListInsertAt(s, p, val, d, includeEmptyFields);
    }
    public static String ListLast(String s)
    {
        return ListFunc.ListLast(s, ",", false);
    }
    public static String ListLast(String s, String delim)
    {
        return ListFunc.ListLast(s, delim, false);
    }
    public static String ListLast(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListLast(s, delim, includeEmptyFields);
    }
    public static int ListLen(String s)
    {
        // Calls the two-argument ListFunc.ListLen, which has no empty-field setting.
        return ListFunc.ListLen(s, ",");
    }
    public static int ListLen(String s, String delim)
    {
        return ListFunc.ListLen(s, delim);
    }
    public static int ListLen(String s, String delim, boolean includeEmptyFields)
    {
        // Passes false as the fourth argument of ListFunc.ListLen; only the empty-field choice is
        // taken from the page.
        return ListFunc.ListLen(s, delim, includeEmptyFields, false);
    }
    public static String ListPrepend(String s, String val)
    {
        return ListFunc.ListPrepend(s, val, ",");
    }
    public static String ListPrepend(String s, String val, String delim)
    {
        return ListFunc.ListPrepend(s, val, delim);
    }
    public static String ListRest(String s)
    {
        return ListFunc.ListRest(s, ",", false);
    }
    public static String ListRest(String s, String delim)
    {
        return ListFunc.ListRest(s, delim, false);
    }
    public static String ListRest(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListRest(s, delim, includeEmptyFields);
    }
    public static String ListSetAt(String list, int position, String value)
    {
        return ListFunc.ListSetAt(list, position, value, ",", false);
    }
    public static String ListSetAt(String list, int position, String value, String delimeters)
    {
        return ListFunc.ListSetAt(list, position, value, delimeters, false);
    }

    public static String ListSetAt(String list, int position, String value, String delimeters, boolean includeEmptyValues)
    {
        return ListFunc.ListSetAt(list, position, value, delimeters, includeEmptyValues);
    }

    public static void ListEach(String s, UDFMethod function)
    {
        ListEach(s, function, ",", false);
    }
    public static void ListEach(String s, UDFMethod function, String delim)
    {
        ListEach(s, function, delim, false);
    }
    public static void ListEach(String s, UDFMethod function, String delim, boolean includeEmptyFields)
    {
        ListFunc.ListEach(s, function, delim, includeEmptyFields);
    }
    // overload:ListToArray(<list>,<separators>,<includeEmptyFields>,<isMultiCharDelimiter>)
    public static List ListToArray(String s)
    {
        return ListFunc.ListToArray(s, ",");
    }
    public static List ListToArray(String s, String delim)
    {
        return ListFunc.ListToArray(s, delim);
    }
    public static List ListToArray(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListToArray(s, delim, includeEmptyFields);
    }
    public static List ListToArray(String s, String delim, boolean includeEmptyFields, boolean isMultiCharDelimiter)
    {
        return ListFunc.ListToArray(s, delim, includeEmptyFields, isMultiCharDelimiter);
    }
    private static String ListTrim(String s)
    {
        // Private helpers with no public entry in this class; the default delimiter is a comma.
        return ListFunc.ListTrim(s, ",");
    }
    private static String ListTrim(String s, String delim)
    {
        return ListFunc.ListTrim(s, delim);
    }
    // overload:ListSort(<list>,<sortType>,<sortorder>,<delimiter>,<includeEmptyField>,<localeSensitive>)
    public static String ListSort(String list, String type,String order, String delimiter)
    {
        // The shorter ListSort overloads end here with includeEmptyField and localeSensitive both
        // false; ListSort(list, type) also fills in "asc" and ",".
        return ListSort(list, type,order,delimiter,false,false);
    }
    public static String ListSort(String list, String type,String order,String delimiter,boolean includeEmptyField)
    {
        return ListFunc.ListSort(list, type,order,delimiter,includeEmptyField,false);
    }
    public static String ListSort(String list, String type,String order,String delimiter,boolean includeEmptyField,boolean localeSensitive)
    {
        return ListFunc.ListSort(list, type,order,delimiter,includeEmptyField,localeSensitive);
    }
    public static String ListSort(String list, String type,String order)
    {
        return ListSort(list,type,order,",");
    }
    public static String ListSort(String list, String type)
    {
        return ListSort(list,type,"asc",",");
    }
    public static String ListSort(String list, UDFMethod sortFunc)
    {
        // the comparator form: the list's elements ordered by the function, joined with ","
        List array = ListFunc.ListToArray(list, ",");
        // The array built from the list is sorted in place with the UDF as comparator and then
        // joined back with commas, so any other delimiter in the input is not kept.
        Array.ArraySort(array, sortFunc);
        return Array.ArrayToList(array, ",");
    }
    public static int ListValueCount(String list, String value,String delimiters)
    {
        return ListFunc.ListValueCount(list,value,delimiters);
    }
    public static int ListValueCount(String list, String value)
    {
        return ListFunc.ListValueCount(list,value,",");
    }
    public static int ListValueCountNoCase(String list, String value,String delimiters)
    {
        return ListFunc.ListValueCountNoCase(list,value,delimiters);
    }
    public static int ListValueCountNoCase(String list, String value)
    {
        return ListFunc.ListValueCountNoCase(list,value,",");
    }
    public static String ListQualify(String list,String qualifier,String delim,String elements)
    {
        // The shorter ListQualify forms default elements to "ALL" and the delimiter to a comma,
        // and pass false for empty fields.
        return ListFunc.ListQualify(list, qualifier, delim,elements,false);
    }
    public static String ListQualify(String list,String qualifier,String delim)
    {
        return ListFunc.ListQualify(list, qualifier, delim,"ALL",false);
    }
    public static String ListQualify(String list,String qualifier)
    {
        return ListFunc.ListQualify(list, qualifier, ",","ALL",false);
    }
    public static String ListQualify(String list,String qualifier,String delim,String elements,boolean includeEmpptyFields)
    {
        return ListFunc.ListQualify(list, qualifier, delim,elements,includeEmpptyFields);
    }
    public static String ListRemoveDuplicates(String list,String delim,boolean caseInsensitive)
    {
        // The shorter forms pass false for caseInsensitive, so by default duplicates must match
        // exactly, and use a comma delimiter.
        return ListFunc.ListRemoveDuplicates(list, delim, caseInsensitive);
    }
    public static String ListRemoveDuplicates(String list,String delim)
    {
        return ListFunc.ListRemoveDuplicates(list, delim, false);
    }
    public static String ListRemoveDuplicates(String list)
    {
        return ListFunc.ListRemoveDuplicates(list, ",", false);
    }

    // overload ArrayToList(<array>, <delimiter>)
    //        ArrayToList(<array>, ",")
    public static String ArrayToList(java.util.List a)
    {
        // The default delimiter is a comma.
        return coldfusion.runtime.Array.ArrayToList(a, ",");
    }

    public static String ArrayToList(java.util.List a, String delimiter)
    {
        return coldfusion.runtime.Array.ArrayToList(a, delimiter);
    }

    private static void validatePositive(double num) {
    	// Zero and negative numbers are rejected. NaN is not, because NaN <= 0 is false.
    	if ( num <=0 )
    		throw new InvalidNumberFormatException(num);
    }

    /**
     * Example: Log10(1000) is ln(1000) × 0.4343, about 3. Zero or a negative number throws before
     * Math.log would return negative infinity or NaN.
     */
    public  static double Log10  ( double num ) { validatePositive(num);  return 0.4342944819032518*Math.log(num); }

    public  static double Log    ( double num ) { validatePositive(num); return  Math.log( num ); }
    public  static double Abs    ( double num ) { return  Math.abs( num ); }
    /**
     * The result is a boxed Long. Values beyond the long range are clamped by the Java cast, so a
     * huge double becomes Long.MAX_VALUE.
     */
    public  static Long     Ceiling( double num ) { return  (long)Math.ceil( num ); }
    /**
     * Plain int arithmetic, so it wraps: IncrementValue(2147483647) returns -2147483648.
     */
    public  static int    DecrementValue( int num ) { return  num-1; }
    public  static int    IncrementValue( int num ) { return  num+1; }
    public  static double Atn    ( double num ) { return  Math.atan( num ); }
    public  static double Cos    ( double num ) { return  Math.cos( num ); }
    public  static double Sin    ( double num ) { return  Math.sin( num ); }
    public  static double Tan    ( double num ) { return  Math.tan( num ); }
    /**
     * Zero, including -0.0, passes the test. A negative number throws InvalidFunctionArgException
     * for argument 1, with a message read from the resource bundle.
     */
    public  static double Sqr    ( double num ) { if ( num >= 0.0 ) return  Math.sqrt( num ); else throw new InvalidFunctionArgException("Sqr", 1, Double.toString(num), RB.getString(CFPage.class, "CFPage.NonNegRealNumber")); }
    public  static double Exp    ( double num ) { return  Math.exp( num ); }

    public  static int Sgn( double n )
    {
        // NaN compares false both ways, so Sgn(NaN) returns 1.
        return  n == 0.0 ? 0 : ( n < 0.0 ? -1 : 1 );
    }

    /**
     * Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2. The long
     * result is widened back to double.
     */
    public  static double Round( double num ) { return  Math.round( num ); }

    public  static double Pi() { return  Math.PI; }


    public  static double Min( double n1, double n2)
    {
        // On a tie the second argument is returned, which only matters for 0.0 against -0.0.
        return  n1 < n2 ? n1 : n2;
    }


    public  static double Max( double n1, double n2)
    {
        return  n1 > n2 ? n1 : n2;
    }

    public  static double ACos( double num )
    {
        // The bounds are inclusive, so -1 and 1 are accepted. Outside them
        // IllegalNumRangeException reports the value and the range.
        if (num < -1.0 || num > 1.0) throw new IllegalNumRangeException(num, -1, 1);
        return  Math.acos( num );
    }


    public  static double ASin( double num )
    {
        if (num < -1.0 || num > 1.0) throw new IllegalNumRangeException(num, -1, 1);
        return  Math.asin( num );
    }

    /**
     * Rounds toward negative infinity: Int(-2.5) is -3 and Int(2.5) is 2.
     */
    public  static Long Int( double num ) { return  (long)Math.floor( num ); }

    public  static double Fix( double n )
    {
        // Truncates toward zero: Fix(-2.5) is -2 and Fix(2.5) is 2. Zero, including -0.0, returns
        // positive 0.
        return  n == 0.0 ? 0 : ( n < 0.0 ? Math.ceil( n ) : Math.floor( n ));
    }

//------------------------------------------------------------------------------------------------
//
// Bitstring Functions
//
//------------------------------------------------------------------------------------------------

    public  static int BitAnd   ( int a, int b ) { return a & b; }

    public  static int BitOr    ( int i1, int i2 ) { return  i1 | i2; }
    public  static int BitXor   ( int i1, int i2 ) { return  i1 ^ i2; }
    public  static int BitNot   ( int b )      { return  ~b; }

    /**
     * The shift count must be 0 to 31. Bits shifted out of the top are lost, so BitSHLN(1, 31)
     * gives -2147483648.
     */
    public static int   BitSHLN ( int num, int i)
    {
        if( i > 31 || i < 0) throw new InvalidArgumentException("BitSHLN",2,i,0,31);
        return num << i;
    }

    /**
     * Uses the unsigned shift >>>, so zeros enter from the left: BitSHRN(-1, 28) gives 15.
     */
    public static int BitSHRN   (int num, int i)
    {
        if( i > 31 || i < 0) throw new InvalidArgumentException("BitSHRN",2,i,0,31);
        return num >>> i;
    }

    public static int BitMaskClear( int num, int start, int len)
    {
        if( start > 31 || start < 0) throw new InvalidArgumentException("BitMaskClear",2,start,0,31);
        if( len > 31 || len < 0) throw new InvalidArgumentException("BitMaskClear",3,len,0,31);

        // The mask covers len bits starting at bit start. For start 4 and len 2 it is 3 << 4 = 48;
        // with num 255 the result is 255 & ~48 = 207. A length of 0 gives mask 0 and leaves num
        // unchanged.
        int m = ((1 << len) - 1) << start;
        return num & ~m;
    }

    public static int BitMaskRead( int num, int start, int len)
    {
        if( start > 31 || start < 0) throw new InvalidArgumentException("BitMaskRead",2,start,0,31);
        if( len > 31 || len < 0) throw new InvalidArgumentException("BitMaskRead",3,len,0,31);

        // Arithmetic shift, then keep len bits. For num 255, start 4, len 2: 255 >> 4 = 15, and 15
        // & 3 = 3. Since len is at most 31 the mask never includes the sign bit.
        return (num >> start) & ((1 << len) - 1);
    }

    public static int BitMaskSet( int num, int mask, int start, int len)
    {
        if( start > 31 || start < 0) throw new InvalidArgumentException("BitMaskSet",3,start,0,31);
        if( len > 31 || len < 0) throw new InvalidArgumentException("BitMaskSet",4,len,0,31);

        int m = ((1 << len) - 1) << start;
        // Bits of mask above len are dropped before it is placed. For num 0, mask 7, start 2, len
        // 2: the mask is trimmed to 3, and (0 & ~12) | (3 << 2) = 12.
        mask &= ((1 << len) - 1);
        return (num & ~m) | (mask << start);
    }

//------------------------------------------------------------------------------------------------
//
// Random Functions
//
//------------------------------------------------------------------------------------------------
    private java.util.Random getRandGen(){
	// The generator comes from the page context when there is one. Without a page a new generator
	// seeded from the clock is made on each call, so a Randomize seed does not carry over.
	if(pageContext != null)
	    return pageContext.getRandomNumberGenerator();
	else
	    return new java.util.Random(System.currentTimeMillis());
    }

    private java.security.SecureRandom getRandGen(String algorithm){
	return coldfusion.runtime.SecureRandomGenerator.getRandomNumberGenerator(algorithm);
    }

    public final double Rand()
    {
        return Rand("CFMX_COMPAT");
    }

    public final double Rand(String algorithm)
    {
        // The algorithm name is compared ignoring case. Any name other than CFMX_COMPAT goes to
        // SecureRandomGenerator.
        if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
	   return  getRandGen().nextDouble();
       return  getRandGen(algorithm).nextDouble();
    }

    public final double Randomize(int num)
    {
        return Randomize(num, "CFMX_COMPAT");
    }
    public final double Randomize(int num, String algorithm) {
        // For CFMX_COMPAT the generator from getRandGen is reseeded with num and one value is
        // drawn from it. Any other algorithm gets a generator seeded with num from
        // SecureRandomGenerator, and its first value is returned.
        if (algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
            Random _rand = getRandGen();
            _rand.setSeed(num);
            return _rand.nextDouble();
        }
        java.security.SecureRandom _rand = coldfusion.runtime.SecureRandomGenerator.getRandomNumberGenerator(algorithm, num);
        return _rand.nextDouble();
    }

    public final int RandRange(int r1, int r2)
    {
        return RandRange(r1, r2, "CFMX_COMPAT");
    }

    public final int RandRange(int r1, int r2,String algorithm) {
        double d;

        if(algorithm.equalsIgnoreCase("CFMX_COMPAT"))
	   d = getRandGen().nextDouble();
       else
       d =  getRandGen(algorithm).nextDouble();

       // The bounds are swapped when reversed, so RandRange(6, 1) behaves like RandRange(1, 6).
       if (r1 > r2) {
           int tmp = r2;
           r2 = r1;
           r1 = tmp;
       }

       // Scaling by the range width plus one makes both ends reachable. For 1 to 6, d = 0 gives 1
       // and d = 0.999 gives (int)(1 + 5.994) = 6.
       int tmp = (int) (r1 + d * (r2 - r1 + 1));
       return tmp;
   }

//------------------------------------------------------------------------------------------------
//
// String Functions
//
//------------------------------------------------------------------------------------------------

    public  static int      Asc( String str ) { return  str.length() == 0 ? 0 : (int)str.charAt( 0 ); }

    public  static String   Chr( int c )
    {
        // Code 0 gives the empty string and negative codes throw. 10 and 13 return the line-feed
        // and carriage-return strings. Other values are cast to char, so codes above 65535 wrap:
        // 65601 becomes "A".
        if (c == 0) return "";
        if ( c < 0 ) throw new InvalidFunctionArgException("Chr", 1, c, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
        if ( c == 10 ) return "\n";
        if ( c == 13 ) return "\r";
        else return String.valueOf( (char)c );
    }

    public  static String   CJustify( String str, int len ) { return StringFunc.Cjustify(str,len); }
    public  static String   LJustify( String str, int len ) { return StringFunc.Ljustify(str,len); }
    public  static String   RJustify( String str, int len ) { return StringFunc.Rjustify(str,len); }

    /**
     * The third argument of StringFunc.compare is false here and true in CompareNoCase; it selects
     * the case-insensitive comparison.
     */
    public  static int      Compare( String s1, String s2 ) { return StringFunc.compare(s1,s2,false); }

    public  static int      CompareNoCase( String s1, String s2 ) { return StringFunc.compare(s1,s2,true); }
    /**
     * The substring comes first and the string searched second, and the search starts at position
     * 1, the first character.
     */
    public  static int 	Find( String sub, String str ) { return StringFunc.Find(sub,str,1); }
    public  static int      Find( String sub,String str, int start) { return StringFunc.Find(sub,str,start); }

    /**
     * The underscore forms take the string searched first and call the public forms with the
     * arguments reordered.
     */
    public  static int      _find( String str,String sub, int start) { return Find(sub,str,start); }
    public  static int      _find( String str,String sub) { return Find(sub,str); }

    public  static int      _findNoCase( String str, String sub) { return FindNoCase(sub,str,1); }
    public  static int      _findNoCase( String str, String sub, int start) { return FindNoCase(sub,str,start); }

    public  static int      _findOneOf( String str, String set) { return FindOneOf(set,str,1); }
    public  static int      _findOneOf( String str, String set, int start) { return FindOneOf(set,str,start); }

    public  static String   _insert( String str,String sub, int pos ) { return Insert(sub, str, pos); }

    public  static int      FindNoCase( String sub, String str) { return StringFunc.FindNoCase(sub,str,1); }
    public  static int      FindNoCase( String sub, String str, int start) { return StringFunc.FindNoCase(sub,str, start); }

    public  static int      FindOneOf( String set,String str ) { return StringFunc.FindOneOf(set,str,1); }
    public  static int      FindOneOf( String set,String str,int start ) { return StringFunc.FindOneOf(set,str,start); }

    public  static String   GetToken( String str, int index)
    {
        // The default delimiters are carriage return, line feed, tab and space.
        return StringFunc.GetToken(str, index, "\r\n\t ");
    }

    public  static String GetToken( String str, int index, String delimiter) { return StringFunc.GetToken(str,index, delimiter); }
    public  static String Insert( String sub, String str, int pos ) { return StringFunc.Insert(sub, str, pos); }

    /**
     * toLowerCase and toUpperCase with no argument use the JVM's default locale, not the page
     * locale.
     */
    public  static String   LCase( String str ) { return  str.toLowerCase(); }

    public  static String   UCase( String str ) { return  str.toUpperCase(); }

    public  static String    Left( String str, int count ) { return coldfusion.runtime.StringFunc.Left(str,count); }

    public  static String    Right( String str, int count ) { return coldfusion.runtime.StringFunc.Right(str,count); }

    public  static String   Mid( String str,int s, int c ) { return StringFunc.Mid(str, s, c); }

    public  static int     Len ( Object o )
    {
        // Byte arrays report their byte count and strings their UTF-16 unit count. Any other value
        // is converted to its string form first, so a number counts the characters of that text.
        if( o instanceof byte[]) return ( ( byte[]) o ).length;
        else
            if( o instanceof String ) return ( (String) o).length();
            else
                return Cast._String( o ).length();
    }

    public  static String   LTrim( String s ) { return  StringFunc.LTrim(s); }

    public  static String   RTrim( String s ) { return  StringFunc.RTrim(s); }

    /**
     * String.trim removes every character up to U+0020 from both ends, while LTrim and RTrim go
     * through StringFunc.
     */
    public  static String   Trim( String s ) { return  s.trim(); }

    public  static String   RemoveChars( String str, int start,int count ) { return StringFunc.RemoveChars(str, start, count); }

    public  static String   RepeatString( String str, int count ) { return StringFunc.RepeatString(str, count); }

    public  static String   Replace( String str,String s1,String s2 )
    {
        // Defaults are scope "ONE" and a case-sensitive match, the true flag; ReplaceNoCase passes
        // false.
        return StringFunc.Replace(str,s1,s2,"ONE",true);
    }

    public  static String   Replace( String s,String s1,String s2, String scope)
    {
        return StringFunc.Replace(s,s1,s2,scope,true);
    }

    public  static String   ReplaceList( String s,String s1s,String s2s )
    {
        // Both the find and replace lists split on commas, and empty fields are not kept.
        return StringFunc.ReplaceList(s,s1s,s2s,",",",",false);
    }


	
	// The last argument is either the delimiter list or a boolean includeEmptyFields flag.
	public static String ReplaceList(String str, String lstFind, String lstReplace, String vDelimiters) {
		// The fourth argument is read as a flag when it is "true", "yes", "false" or "no" in any
		// case; those use comma delimiters. Anything else is taken as the delimiter set for both
		// lists, so ReplaceList(s, "a|b", "x|y", "|") splits both lists on the bar.
		String vDelimitersLC = vDelimiters.toLowerCase();

		if (vDelimitersLC.equals("true") || vDelimitersLC.equals("yes"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, ",", ",", true);
		else if (vDelimitersLC.equals("false") || vDelimitersLC.equals("no"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, ",", ",", false);
		else
			return StringFunc.ReplaceList(str, lstFind, lstReplace, vDelimiters, vDelimiters, false);
	}

	// The last argument is either the replace delimiter list or a boolean includeEmptyFields flag.
	public static String ReplaceList(String str, String lstFind, String lstReplace, String delimiters, String vIncludeEmptyFields) {
		// "true"/"yes" and "false"/"no" in any case set the empty-field flag and reuse delimiters
		// for both lists. Any other text becomes the replace list's own delimiters: with
		// delimiters "," and "|", the find list splits on commas and the replace list on bars.
		String vIncludeEmptyFieldsLC = vIncludeEmptyFields.toLowerCase();

		if (vIncludeEmptyFieldsLC.equals("true") || vIncludeEmptyFieldsLC.equals("yes"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, delimiters, delimiters, true);
		else if (vIncludeEmptyFieldsLC.equals("false") || vIncludeEmptyFieldsLC.equals("no"))
			return StringFunc.ReplaceList(str, lstFind, lstReplace, delimiters, delimiters, false);
		else
			return StringFunc.ReplaceList(str, lstFind, lstReplace, delimiters, vIncludeEmptyFields, false);

	}

	public static String ReplaceList(String str, String lstFind, String lstReplace, String findDelimiters, String replaceDelimiters, boolean includeEmptyFields) {
		return StringFunc.ReplaceList(str, lstFind, lstReplace, findDelimiters, replaceDelimiters, includeEmptyFields);
	}

	public static String ReplaceNoCase(String str, String sub1, String sub2) {
		return StringFunc.Replace(str, sub1, sub2, "ONE", false);
	}

	public static String ReplaceNoCase(String str, String sub1, String sub2, String scope) {
		return StringFunc.Replace(str, sub1, sub2, scope, false);
	}

	public static String Reverse(String vNotReversed) {
		// StringBuffer.reverse keeps each surrogate pair in order, so characters outside the basic
		// plane survive reversal.
		return new StringBuffer(vNotReversed).reverse().toString();
	}

	public static String Wrap(String str, int vWrapAtColumn, boolean vStrip) {
		return StringFunc.Wrap(str, vWrapAtColumn, vStrip);
	}

	public static String Wrap(String str, int vWrapAtColumn) {
		return StringFunc.Wrap(str, vWrapAtColumn, false);
	}

	// Parses the longest leading numeric prefix; returns 0 when there is none.
	public static double Val(String str) {
		// Leading and trailing blanks are trimmed first, so " 42" reads as 42.
		str = str.trim();
		int len = str.length();
		int cnt = 0;
		int x = 0;
		for (; x < len; x++) {
			char c = str.charAt(x);

			// cnt counts the dots seen so far including the current one, so the second dot ends
			// the number. A sign is allowed only at index 0.
			if (c == '.')
				cnt++;
			// Traces: "12.5.3" stops at index 4 and reads "12.5"; "-3abc" stops at index 2 and
			// reads "-3"; "3-4" stops at the minus and reads "3"; "1e5" stops at 'e' and reads 1.
			if ((c < '0' || c > '9') && (c != '.' || cnt > 1) && (c != '-' || x > 0) && (c != '+' || x > 0))
				break;
		}
		try {
			// No usable prefix, as in "abc", gives 0. A conversion failure on the prefix, such as
			// a lone "-", is caught and also gives 0.
			if (x <= 0)
				return 0.0;
			return Cast._double(str.substring(0, x));
		} catch (Exception e) {
			return 0.0;
		}
	}

	public static String SpanExcluding(String str, String set) {
		return StringFunc.SpanExcluding(str, set);
	}

	public static String SpanIncluding(String str, String set) {
		return StringFunc.SpanIncluding(str, set);
	}

	public static Integer REFind(String pattern, String strToSearch) {
		// Passes false for returnSubExpr and true for case-sensitive. The cast relies on
		// StringFunc.REFind returning an Integer position when subexpressions are not requested.
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, true);
	}

	public static Integer REFind(String pattern, String strToSearch, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, true);
	}

	/**
	 * With returnSubExpr true the result is whatever StringFunc.REFind builds for the
	 * subexpressions, so the return type stays Object.
	 */
	public final Object REFind(String pattern, String strToSearch, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, true);
	}

	public static Integer REFindNoCase(String pattern, String strToSearch) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, false);
	}

	public static Integer REFindNoCase(String pattern, String strToSearch, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, false);
	}

	public static Object REFindNoCase(String pattern, String strToSearch, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, false);
	}

	public static Integer _REFind(String strToSearch, String pattern) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, true);
	}

	public static Integer _REFind(String strToSearch, String pattern, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, true);
	}

	public final Object _REFind(String strToSearch, String pattern, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, true);
	}

	public static Integer _REFindNoCase(String strToSearch, String pattern) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, 1, false, false);
	}

	public static Integer _REFindNoCase(String strToSearch, String pattern, int start) {
		return (Integer) StringFunc.REFind(pattern, strToSearch, start, false, false);
	}

	public static Object _REFindNoCase(String strToSearch, String pattern, int start, boolean returnSubExpr) {
		return StringFunc.REFind(pattern, strToSearch, start, returnSubExpr, false);
	}

	public static String REReplace(String str, String pattern, String newstr, String scope) {
		// The scope string chooses how many matches are replaced; the shorter forms pass "ONE".
		return StringFunc.REReplace(str, pattern, newstr, scope, true);
	}

	public static String REReplace(String str, String pattern, String newstr) {
		return StringFunc.REReplace(str, pattern, newstr, "ONE", true);
	}

	public static String REReplaceNoCase(String str, String pattern, String newstr) {
		return StringFunc.REReplace(str, pattern, newstr, "ONE", false);
	}

	public static String REReplaceNoCase(String str, String pattern, String newstr, String scope) {
		return StringFunc.REReplace(str, pattern, newstr, scope, false);
	}

	public static Array REMatch(String pattern, String strToSearch) {
		// StringFunc.REMatch2 takes the string first and the pattern second, the reverse of this
		// method's parameters.
		return StringFunc.REMatch2(strToSearch, pattern, true);
	}

	public static String REEscape(String pattern) {
		return StringFunc.REEscape(pattern);
	}

	public static Array REMatchNoCase(String pattern, String strToSearch) {
		return StringFunc.REMatch2(strToSearch, pattern, false);
	}

	public static Array _REMatch(String strToSearch, String pattern) {
		return StringFunc.REMatch2(strToSearch, pattern, true);
	}

	public static Array _REMatchNoCase(String strToSearch, String pattern) {
		return StringFunc.REMatch2(strToSearch, pattern, false);
	}

	public final boolean FileExists(String absolute_path) {
		// isFile is false for directories, so an existing directory path gives false here;
		// DirectoryExists is the directory test.
		getSecurityService().checkPermission(SecurityManager.FILE_EXISTS);
		File f = VFSFileFactory.getFileObject(absolute_path);
		return f.isFile();
	}

	public void FileCopy(String source, String destination) {
		// Only the source path is verified. Both paths are then resolved against the current page,
		// so relative paths are read relative to the template.
		getSecurityService().checkPermission(SecurityManager.FILE_COPY);
		FileUtils.verifyFile(source);
		FileUtils.copy(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
	}

	public Struct FileUpload(String destination) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, null);
	}

	public Struct FileUpload(String destination, String control) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, control, "");
	}

	public Struct FileUpload(String destination, String control, String accept) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, control, accept, "Error");
	}

	public Struct FileUpload(String destination, String control, String accept, String nameConflict) throws java.io.FileNotFoundException, java.io.IOException {
		return FileUpload(destination, control, accept, nameConflict, true);
	}

	/**
	 * The defaults filled in by the shorter overloads are control null, accept "", nameConflict
	 * "Error" and strict true. The permission is checked only here, after those defaults are
	 * applied.
	 */
	public Struct FileUpload(String destination, String control, String accept, String nameConflict, boolean strict) throws java.io.FileNotFoundException, java.io.IOException {
		getSecurityService().checkPermission(SecurityManager.FILE_UPLOAD);
		return FileUtils.upload(destination, control, accept, nameConflict, pageContext, strict);
	}

	public Array FileUploadAll(String destination) {
		return FileUploadAll(destination, "");
	}

	public Array FileUploadAll(String destination, String accept) {
		return FileUploadAll(destination, accept, "Error");
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict) {
		return FileUploadAll(destination, accept, nameConflict, true);
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict, boolean strict) {
		return FileUploadAll(destination, accept, nameConflict, strict, false);
	}

	public Array FileUploadAll(String destination, String accept, String nameConflict, boolean strict, boolean continueOnError) {
		return FileUploadAll(destination, accept, nameConflict, strict, continueOnError, null);
	}

	/**
	 * The defaults filled in by the shorter overloads are accept "", nameConflict "Error", strict
	 * true, continueOnError false and errors null.
	 */
	public Array FileUploadAll(String destination, String accept, String nameConflict, boolean strict, boolean continueOnError, String errors) {
		getSecurityService().checkPermission(SecurityManager.FILE_UPLOADALL);
		return FileUtils.uploadAll(destination, accept, nameConflict, pageContext, strict, continueOnError, errors);
	}

	public void FileMove(String source, String destination) {
		getSecurityService().checkPermission(SecurityManager.FILE_MOVE);
		FileUtils.verifyFile(source);
		FileUtils.move(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
	}

	public void FileDelete(String file) {
		getSecurityService().checkPermission(SecurityManager.FILE_DELETE);
		FileUtils.verifyFile(file);
		FileUtils.delete(Utils.getFileFullPath(file, pageContext));
	}

	public FileStreamWrapper FileOpen(String path) {
		// The default mode is "read".
		return FileOpen(path, "read");
	}

	public FileStreamWrapper FileOpen(String path, String mode) {
		// Each FileOpen overload checks FILE_OPEN before delegating, so the two-argument form
		// passes the check three times. The defaults are FileUtils.DEFAULT_CHARSET and a
		// non-seekable stream.
		getSecurityService().checkPermission(SecurityManager.FILE_OPEN);
		return FileOpen(path, mode, FileUtils.DEFAULT_CHARSET);
	}

	public FileStreamWrapper FileOpen(String path, String mode, String charset) {
		getSecurityService().checkPermission(SecurityManager.FILE_OPEN);
		return FileOpen(path, mode, charset, false);
	}

	public FileStreamWrapper FileOpen(String path, String mode, String charset, boolean seekable) {
		getSecurityService().checkPermission(SecurityManager.FILE_OPEN);
		FileUtils.verifyFile(path);
		String filepath = Utils.getFileFullPath(path, pageContext);
		return new FileStreamWrapper(filepath, mode, charset, seekable);
	}

	// For an open file object the second argument is a buffer size, for a path it is a charset.
	public Object FileRead(Object fileObjOrPath, String bufferSizeOrCharset) {
		// An open file object is read in chunks of the parsed buffer size, and text that is not an
		// integer throws NumberFormatException. A path is verified, resolved against the page and
		// read whole with the given charset.
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		if (fileObjOrPath instanceof FileStreamWrapper) {
		    int bufferSize = Integer.parseInt(bufferSizeOrCharset);
			FileStreamWrapper fileObj = (FileStreamWrapper) fileObjOrPath;
			return fileObj.read(bufferSize);
		} else {
			String file = fileObjOrPath.toString();
			FileUtils.verifyFile(file);
			file = Utils.getFileFullPath(file, pageContext);
			return FileUtils.readFile(file, bufferSizeOrCharset);
		}
	}

	public String FileGetMimeType(Object fileObjOrPath) throws Exception {
		return FileGetMimeType(fileObjOrPath, true);
	}

	/**
	 * For an open file the stored path is used as it is; for a path, verification and
	 * page-relative resolution come first. checkFile is passed through to FileUtils.getMimeType
	 * unchanged.
	 */
	public String FileGetMimeType(Object fileObjOrPath, boolean checkFile) throws Exception {
		String filepath;
		if (fileObjOrPath instanceof FileStreamWrapper) {
			FileStreamWrapper fileObj = (FileStreamWrapper) fileObjOrPath;
			filepath = fileObj.getFilepath();
		} else {
			filepath = fileObjOrPath.toString();
			FileUtils.verifyFile(filepath);
			filepath = Utils.getFileFullPath(filepath, pageContext);
		}
		String mimetype = FileUtils.getMimeType(filepath, checkFile);
		return mimetype;
	}

	public String FileRead(String filepath) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		FileUtils.verifyFile(filepath);
		// A null charset is handed to FileUtils.readFile, which picks its own default.
		return FileUtils.readFile(Utils.getFileFullPath(filepath, pageContext), null);
	}

	public String FileReadLine(FileStreamWrapper fileobj) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		return fileobj.readLine();
	}

	public byte[] FileReadBinary(String filepath) {
		getSecurityService().checkPermission(SecurityManager.FILE_READ);
		FileUtils.verifyFile(filepath);
		return FileUtils.readBinaryFile(Utils.getFileFullPath(filepath, pageContext));
	}

	public void FileWriteLine(FileStreamWrapper fileObj, String content) {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		// IOUtils.lineSeparator is appended to the content before the write.
		content = content + IOUtils.lineSeparator;
		fileObj.write(content);
	}

	public void FileWrite(Object fileObjOrPath, Object content) {
		// An open file object is written directly. Anything else is taken as a path through its
		// string form and written with FileUtils.DEFAULT_CHARSET, which checks FILE_WRITE again in
		// the three-argument form.
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		if (fileObjOrPath instanceof FileStreamWrapper) {
			((FileStreamWrapper) fileObjOrPath).write(content);
		} else {
			FileWrite(fileObjOrPath.toString(), content, FileUtils.DEFAULT_CHARSET);
		}
	}

	public void FileWrite(String filepath, Object content, String charset) {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		FileUtils.verifyFile(filepath);
		filepath = Utils.getFileFullPath(filepath, pageContext);
		FileUtils.writeFile(filepath, content, charset);
	}

	public void FileAppend(String filepath, Object content) throws IOException {
		FileAppend(filepath, content, null);
	}

	public void FileAppend(String filepath, Object content, String charset) throws IOException {
		getSecurityService().checkPermission(SecurityManager.FILE_WRITE);
		FileUtils.verifyFile(filepath);
		filepath = Utils.getFileFullPath(filepath, pageContext);
		// The true flag selects append mode; a null charset comes from the two-argument form.
		FileUtils.appendFile(filepath, content, true, charset);
	}

	public boolean FileIsEOF(FileStreamWrapper fileObj) {
		return fileObj.isEndOfFile();
	}

	public void FileSeek(FileStreamWrapper fileObj, long pos) {
		fileObj.seek(pos);
	}

	public void FileSkipBytes(FileStreamWrapper fileObj, int bytes) {
		fileObj.skip(bytes);
	}

	public void FileClose(FileStreamWrapper fileObj) {
		fileObj.close();
	}

	public boolean IsFileObject(Object fileObj) {
		return (fileObj instanceof FileStreamWrapper);
	}

	public void FileSetAttribute(String filepath, String attribute) {
		// Virtual-file paths are rejected before verification because attributes do not apply to
		// them; null skips that test and reaches verifyFile.
		getSecurityService().checkPermission(SecurityManager.FILE_SET_ATTRIBUTE);
		if (filepath != null && VFSFileFactory.checkIfVFile(filepath))
			throw new coldfusion.tagext.io.FileTag.AttributesNotSupportedException();
		FileUtils.verifyFile(filepath);
		FileUtils.setFileAttributes(Utils.getFileFullPath(filepath, pageContext), attribute);
	}

	public void FileSetAccessMode(String filepath, int mode) {
		// Virtual files cannot take a Unix access mode and are rejected first; other paths are
		// verified, resolved and given the numeric mode.
		getSecurityService().checkPermission(SecurityManager.FILE_SET_ACCESSMODE);
		if (filepath != null && VFSFileFactory.checkIfVFile(filepath))
			throw new coldfusion.tagext.io.FileTag.ModeNotSupportedException();
		FileUtils.verifyFile(filepath);
		FileUtils.setUnixAccessMode(Utils.getFileFullPath(filepath, pageContext), mode);
	}

	public void FileSetLastModified(String filepath, Date date) {
		getSecurityService().checkPermission(SecurityManager.FILE_SET_LASTMODIFIED);
		FileUtils.verifyFile(filepath);
		FileUtils.setLastModified(Utils.getFileFullPath(filepath, pageContext), date);
	}

	public Map GetFileInfo(String filepath) {
		getSecurityService().checkPermission(SecurityManager.FILE_GET_INFO);
		return FileUtils.getFileMetadata(Utils.getFileFullPath(filepath, pageContext));
	}

    private static SecurityService getSecurityService() {
        // Static, so the static built-ins such as GetSystemFreeMemory can check permissions too.
        // The service is fetched from ServiceFactory on each call, not cached.
        return ServiceFactory.getSecurityService(); 
    }

	public final boolean DirectoryExists(String absolute_path) {
		getSecurityService().checkPermission(SecurityManager.DIR_EXISTS);
		File f = VFSFileFactory.getFileObject(absolute_path);
		// isDirectory is false for plain files, so a file path gives false here.
		return f.isDirectory();
	}

	public final void DirectoryCreate(String path) {
		getSecurityService().checkPermission(SecurityManager.DIR_CREATE);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		FileUtils.createDirectory(path);
	}

	public void DirectoryCopy(String source, String destination) {
		DirectoryCopy(source, destination, false, null);
	}

	public void DirectoryCopy(String source, String destination, boolean recurseSubDirs) {
		DirectoryCopy(source, destination, recurseSubDirs, null);
	}

	/**
	 * The destination is created from the raw path before both paths are resolved.
	 * FileUtils.copyDirectory takes the destination before the source. Shorter forms default to no
	 * recursion and no glob filter.
	 */
	public void DirectoryCopy(String source, String destination, boolean recurseSubDirs, String glob) {
		getSecurityService().checkPermission(SecurityManager.DIR_COPY);
		FileUtils.verifyFile(source);
		FileUtils.createDestination(destination);
		FileUtils.copyDirectory(recurseSubDirs, glob, Utils.getFileFullPath(destination, pageContext), Utils.getFileFullPath(source, pageContext));
	}

	public final Object DirectoryList(String path) {
		return DirectoryList(path, false);
	}

	/**
	 * The defaults are listInfo "path" and no filter or sort. Each overload verifies and resolves
	 * the path against the page before listing.
	 */
	public final Object DirectoryList(String path, boolean recurse) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, "path", null, null);
	}

	public final Object DirectoryList(String path, boolean recurse, String listInfo) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listInfo, null, null);
	}

	public final Object DirectoryList(String path, boolean recurse, String listInfo, Object filter) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listInfo, filter, null);
	}

	public final Object DirectoryList(String path, boolean recurse, String listinfo, Object filter, String sort) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listinfo, filter, sort);
	}

	public final Object DirectoryList(String path, boolean recurse, String listinfo, Object filter, String sort, String type) {
		getSecurityService().checkPermission(SecurityManager.DIR_LIST);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		return FileUtils.listFiles(path, recurse, listinfo, filter, sort, type);
	}

	public final void DirectoryDelete(String path) {
		DirectoryDelete(path, false);
	}

	/**
	 * The one-argument form passes false, so a non-empty directory is not removed recursively
	 * unless asked.
	 */
	public final void DirectoryDelete(String path, boolean recurse) {
		getSecurityService().checkPermission(SecurityManager.DIR_DELETE);
		FileUtils.verifyFile(path);
		path = Utils.getFileFullPath(path, pageContext);
		FileUtils.deleteDirectory(path, recurse);
	}

	public final void DirectoryRename(String path, String newPath) {
		getSecurityService().checkPermission(SecurityManager.DIR_RENAME);
		// Both paths go to FileUtils.renameDirectory as given, without the verify and resolve
		// steps the other directory functions use.
		FileUtils.renameDirectory(path, newPath);
	}

	public final String ExpandPath(String path) {
		return Utils.expandPath(path, pageContext);
	}

	public final String GetBaseTemplatePath() {
		return Utils.getBaseTemplatePath(pageContext);
	}

	public final String GetCurrentTemplatePath() {
		return getPagePath();
	}

	public final NeoPageContext GetPageContext() {
		// Handing out the page context needs its own permission, and GetContextRoot goes through
		// this method as well.
		getSecurityService().checkPermission(SecurityManager.GET_PAGE_CONTEXT);
		return pageContext;
	}

	public final Struct GetPrinterInfo(String vPrinterName) {
		getSecurityService().checkPermission(SecurityManager.GET_PRINTER_INFO);
		return PrinterInfo.getInfo(pageContext, vPrinterName);
	}

	public final Struct GetPrinterInfo() {
		return GetPrinterInfo(null);
	}

	public final String GetPrinterList() {
		getSecurityService().checkPermission(SecurityManager.GET_PRINTER_INFO);
		// Each printer name is added with ListAppend and a comma, so no printers gives the empty
		// string.
		Object[] printers = PrinterInfo.getPrinters();

		String pList = "";
		for (int i = 0; i < printers.length; i++)
			pList = ListFunc.ListAppend(pList, (String) printers[i], ",");
		return pList;
	}

	public final String GetContextRoot() {
		// Goes through GetPageContext, so it needs GET_PAGE_CONTEXT too. An HTTP request gives the
		// servlet context path, empty for the root context; any other request type gives "/".
		Object req = GetPageContext().getRequest();

		if (req instanceof HttpServletRequest)
			return ((HttpServletRequest) req).getContextPath();
		return ("/");
	}
	
	public static String GetDirectoryFromPath(String absolute_path) {
		return Utils.getDirectoryFromPath(absolute_path);
	}

	public static String GetFileFromPath(String absolute_path) {
		return Utils.getFileFromPath(absolute_path);
	}
	

    public static class InvalidRadixException extends ExpressionException {
        public String funcName;
        public int radix;

        InvalidRadixException(String funcName, int radix) {
            this.funcName = funcName;
            this.radix = radix;
        }
    }

    /**
        Exception thrown when a string is not a valid number in the given radix, like in InputBaseN
    */
    public static class InvalidBaseNumberException extends ExpressionException {
        public String funcName;
        public String argValue;
        public int radix;

        InvalidBaseNumberException(String argValue, int radix) {
            this.argValue = argValue;
            this.radix = radix;
        }
    }

    /**
        Exception thrown when an encoding is given for a value that is not binary, like in ToString
    */
    public static class InvalidEncodingUsageException extends ExpressionException {
        public String funcName;

        InvalidEncodingUsageException(String funcName) {
            this.funcName = funcName;
        }
    }

    public static class InvalidWriteBodyUsageException extends ApplicationException {

        private static final long serialVersionUID = 1L;
    }

    public final String GetTempDirectory() {
        return coldfusion.util.Utils.getTempDir(pageContext);
    }

    public final String GetTempFile(String dir, String prefix) {
        return coldfusion.util.Utils.getTempFile(pageContext, dir, prefix);
    }

    public final String GetTemplatePath() {
        // Same result as GetBaseTemplatePath, but only after the TEMPLATE_PATH permission check.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.TEMPLATE_PATH);
        return GetBaseTemplatePath();
    }

    /**
        Returns a java string instead of CFAbstractValue so no casting is
        necessary.
     */
    public static String YesNoFormat(Object b) {
        // An empty string gives "No" before the boolean cast, which would reject it. Otherwise
        // Cast._boolean decides, so "yes", "true" and non-zero numbers give "Yes".
        if (Cast._String(b).length() == 0) {
            return "No";
        }

        return Cast._boolean(b) ? "Yes" : "No";
    }

    public final boolean DeleteClientVariable(String name) {
        return OtherFunc.DeleteClientVariable(pageContext, name);
    }

    public final String GetClientVariablesList() {
        return OtherFunc.GetClientVariablesList(pageContext);
    }

    public final String PreserveSingleQuotes(String str) {
        // The argument is a variable name, not the text itself. The variable is found with
        // findAttribute and its value returned as a string.
        return _autoscalarize(pageContext.findAttribute(str)).toString();
    }

    public static String StripCr(String str) {
        // Null is passed back as null. Only carriage returns are removed, so "a\r\nb" becomes
        // "a\nb".
        if (str == null) {
            return str;
        }

        return str.replaceAll("[\\r]", "");
    }

    public static String ParagraphFormat(String string) {
        return StringFormatter.paragraphFormat(string);
    }

    public final String URLEncodedFormat(String str) {
        // The response's character encoding is used, or the runtime default when the response has
        // none.
        String enc = pageContext.getResponse().getCharacterEncoding();
        if (enc == null) {
            enc = RuntimeServiceImpl.getDefaultCharset();
        }
        return URLEncodedFormat(str, enc);
    }

    public static String URLEncodedFormat(String str, String charset) {
        try {
            return coldfusion.util.URLEncoder.encode(str, charset);
        } catch (IOException ex) {
            // An unsupported charset surfaces as an IOException from the encoder and is rethrown
            // as InvalidCharacterEncodingException.
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    public static String URLDecode(String str, String charset) {
        try {
            return coldfusion.util.URLDecoder.decode(str, charset);
        } catch (IOException ex) {
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    public String URLDecode(String urlEncodedString) {
        // The charset comes from getRequestCharset: URL scope, then form scope, then the runtime
        // default.
        return URLDecode(urlEncodedString, getRequestCharset());
    }

    public final String ValueList(String colName, String delimiter) {
        return OtherFunc.ValueList(pageContext, colName, delimiter, "");
    }

    public final String ValueList(String colName) {
        return ValueList(colName, ",");
    }

    public final String QuotedValueList(String colName, String delimiter) {
        // Same as ValueList but each value is wrapped in single quotes.
        return OtherFunc.ValueList(pageContext, colName, delimiter, "\'");
    }

    public final String QuotedValueList(String colName) {
        return QuotedValueList(colName, ",");
    }

    public boolean ParameterExists(String varName) {
        // Exactly IsDefined, so a malformed name throws here too.
        return IsDefined(varName);
    }

    public static boolean IsStruct(Object variable) {
        return Struct.IsStruct(variable);
    }

    public static boolean StructAppend(Map m, Map n) {
        return StructAppend(m, n, true);
    }

    public static boolean StructAppend(Map m, Map n, boolean overWriteFlag) {
        return Struct.StructAppend(m, n, overWriteFlag);
    }

    public final boolean StructClear(Map m) {
        return Struct.StructClear(m);
    }

    public final Map StructCopy(Map struct) throws Throwable {
        // XML node maps are rejected because StructCopy does not handle them.
        if (struct instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructCopy");
        }

        return Struct.StructCopy(struct);
    }

    public final int StructCount(Map m) {
        return Struct.StructCount(m);
    }

    public final boolean StructDelete(Map s, String key) {
        return StructDelete(s, key, false);
    }

    public final boolean StructDelete(Map s, String key, boolean indicateEx) {
        return Struct.StructDelete(s, key, indicateEx);
    }

    private boolean IsConvertableToMap(Object obj) {
        // Both a null conversion result and any exception count as not convertible, so StructGet
        // treats such values as replaceable.
        try {
            Object temp = Cast._Map(obj);
            if (temp == null)
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
        Possible expressions can be
        a) structureName[2].x["3"]    --> parse name to check variable name
        b) structureName.x[2].y["3"]       "            "         "        "
        c) structureName["2"].x[3].y       "            "         "        "
        d) structureName.2.x[3].y   bad case handled correctly     
    */
    public final Object StructGet(String path) {
        // Null and empty paths are rejected up front with InvalidPathException.
        if (path == null || path.length() == 0)
            throw new InvalidPathException("StructGet", path);
        // fast path for quick things
        if (ExprClassLoader.isIdentifierExpr(path)) {
            try {
                return _get(path);
            } catch (Exception e) {
                // Ok path does not exist so we will try to add it.
                if (path.indexOf('.') == -1) {
                    Object result = new Struct();
                    _set(path, result);
                    return result;
                }
            }
        }

        // token kinds: 130 identifier, 128 integer, 106 '.', 107 '[', 108 ']', 0 end of input
        UndottedCFMLLexer lex = new UndottedCFMLLexer(path);

        // The path must start with an identifier; a path such as "[1]" throws
        // ArgumentMismatchException listing the token text and kind.
        Token currentToken = lex.getNextToken();
        if (currentToken.kind != 130) {
            throw new ArgumentMismatchException("StructGet", "variable name",
                    currentToken.image + " " + currentToken.kind);
        }

        String varName = currentToken.image;

        currentToken = lex.getNextToken();
        Object currentContainer;
        // The root container depends on the token after the name. For '.' or end of input, an
        // undefined variable or one that is not a map is replaced by a new Struct. For '[', an
        // undefined variable or one that is not an array is replaced by a new Array. An existing
        // value of the wrong kind is overwritten, so x = 5 followed by StructGet("x.y") leaves x
        // as a struct.
        if ((currentToken.kind == 106
                || currentToken.kind == 0)
                && (!IsDefined(varName)
                        || !IsConvertableToMap(_get(varName)))) {
            currentContainer = new Struct();
            _set(varName, currentContainer);
        } else if (currentToken.kind == 107
                && (!IsDefined(varName)
                        || !IsArray(_get(varName)))) {
            currentContainer = new Array();
            _set(varName, currentContainer);
        } else {
            currentContainer = _get(varName);
        }

        // Each pass consumes one ".key" or "[n]" step, creating or replacing the next level, and
        // moves currentContainer down. Trace for "a.b[2].c" with nothing defined: a becomes a
        // Struct, b an Array grown to two slots, slot 2 a Struct, c a Struct, and c is returned.
        while (currentToken.kind != 0) {
            if (currentToken.kind == 106) {
                Map s = Cast._Map(currentContainer);

                Token structKey = lex.getNextToken();
                //check for identifier since parsed as double/integer, that is, "2.x" singular numbers OK
                if (structKey.kind != 130) {
                    throw new ArgumentMismatchException("StructGet",
                            "structure key", structKey.image);
                }

                currentToken = lex.getNextToken();
                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    // A missing key, or one holding a non-map, gets a fresh Struct when followed
                    // by '.' or end, replacing whatever was there.
                    if (!s.containsKey(structKey.image)
                            || !IsConvertableToMap(s.get(structKey.image))) {
                        s.put(structKey.image, new Struct());
                    }
                } else if (currentToken.kind == 107) {
                    // A missing key, or one holding a non-array, gets a fresh Array when the next
                    // step is an index.
                    if (!s.containsKey(structKey.image)
                            || !IsArray(s.get(structKey.image))) {
                        s.put(structKey.image, new Array());
                    }
                } else {
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }

                currentContainer = s.get(structKey.image);
            } else if (currentToken.kind == 107) {
                Array a = Cast._Array(currentContainer);

                Token indexToken = lex.getNextToken();
                currentToken = lex.getNextToken();
                if (currentToken.kind != 108) {
                    throw new ArgumentMismatchException("StructGet", "']'",
                            currentToken.image);
                }

                if (indexToken.kind != 128) {
                    throw new ArgumentMismatchException("StructGet", "integer",
                            indexToken.image);
                }

                // Indexes in the path are 1-based, so "[3]" becomes 2. The array is grown with
                // setSize so that position exists, and the new slots hold null.
                int index = Integer.parseInt(indexToken.image) - 1;
                if (a.size() < index + 1) {
                    a.setSize(index + 1);
                }

                currentToken = lex.getNextToken();

                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    // An empty or non-struct slot followed by '.' or end gets a new Struct; the
                    // next branch does the same with an Array for '['.
                    if (a.elementAt(index) == null
                            || !IsStruct(a.elementAt(index))) {
                        a.set(index, new Struct());
                    }
                } else if (currentToken.kind == 107) {
                    if (a.elementAt(index) == null
                            || !IsArray(a.elementAt(index))) {
                        a.set(index, new Array());
                    }
                } else {
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }

                currentContainer = a.elementAt(index);
            } else {
                throw new ArgumentMismatchException("StructGet", "'.' or '['",
                        currentToken.image);
            }
        }

        return currentContainer;
    }

    public final void StructEach(Map s, UDFMethod function) {
        Struct.StructEach(s, function);
    }

    public final Object StructFind(Map s, String key) {
        return Struct.StructFind(s, key);
    }

    public final Array StructFindKey(Map s, String key) {
        // The default scope "ONE" is passed to Struct.StructFindKey; StructFindValue uses the same
        // default.
        return StructFindKey(s, key, "ONE");
    }

    public final Array StructFindKey(Map s, String key, String scope) {
        if (s instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructFindKey");
        }

        return Struct.StructFindKey(s, key, scope);
    }

    public final Array StructFindValue(Map s, String val) {
        return StructFindValue(s, val, "ONE");
    }

    public final Array StructFindValue(Map s, String val, String scope) {
        if (s instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructFindValue");
        }

        return Struct.StructFindValue(s, val, scope);
    }

    public final boolean StructInsert(Map s, String key, Object value) {
        // Passes false for allowOverwrite, so whether an existing key is kept or raises an error
        // is decided by Struct.StructInsert.
        return StructInsert(s, key, value, false);
    }

    public final boolean StructInsert(Map s, String key, Object value,
            boolean allowOverwrite) {
        return Struct.StructInsert(s, key, value, allowOverwrite);
    }

    public final boolean StructIsEmpty(Map s) {
        return Struct.StructIsEmpty(s);
    }

    public final Array StructKeyArray(Map struct) {
        return Struct.StructKeyArray(struct);
    }

    public final boolean StructKeyExists(Map struct, String key) {
        return Struct.StructKeyExists(struct, key);
    }

    public final String StructKeyList(Map struct) {
        return Struct.StructKeyList(struct);
    }

    public final String StructKeyList(Map struct, String delimiter) {
        return Struct.StructKeyList(struct, delimiter);
    }

    public static FastHashtable StructNew() {
        return Struct.StructNew();
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder,
            String path) {
        // The defaults filled in by the shorter forms are sortType "text", order "asc", path ""
        // and localeSensitive false; XML node maps are rejected in the five-argument form.
        return StructSort(struct, sortType, sortOrder, path, false);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder,
            String path, boolean localeSensitive) {
        if (struct instanceof coldfusion.xml.XmlNodeMap) {
            throw new coldfusion.xml.XmlUnsupportedFunctionException(
                    "StructSort");
        }

        return Struct.StructSort(struct, sortType, sortOrder, path,
                localeSensitive);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder) {
        return StructSort(struct, sortType, sortOrder, "");
    }

    public final Array StructSort(Map struct, String sortType) {
        return StructSort(struct, sortType, "asc");
    }

    public final Array StructSort(Map struct) {
        return StructSort(struct, "text");
    }

    public final Array StructSort(Map struct, UDFMethod sortFunc) {
        return Struct.StructSort(struct, sortFunc);
    }

    public final boolean StructUpdate(Map struct, String key, Object value) {
        return Struct.StructUpdate(struct, key, value);
    }

    public final long GetTickCount() {
        // Wall-clock milliseconds, so differences can jump if the system clock is changed.
        return System.currentTimeMillis();
    }

    private double roundoff(double num, String number) {
        // Acts only when the text has a dot after its first character and exactly three digits
        // follow, since nPrec is the length after the dot minus one. "0.125" is pre-rounded half
        // up to 0.13, where the shared formatter's default half-even rounding would give 0.12.
        // ".125" and "0.1255" are left for the formatter.
        if (number.indexOf(".") > 0) {
            String preCnt = number.substring(number.indexOf("."),
                    number.length());
            int nPrec = preCnt.length() - 2;
            if (nPrec == 2) {
                double dPow10 = Math.pow(10, nPrec);
                num = (num >= 0 ? Math.floor((dPow10 * num) + 0.5)
                        : -Math.ceil((dPow10 * num) - 0.5)) / dPow10;
            }
        }

        return num;
    }

    public final String DollarFormat(String number) {
        // Null or empty text gives "$0.00". Negative numbers lose their sign and are wrapped in
        // parentheses: "-1234.5" becomes "($1,234.50)". Text that Double.parseDouble rejects
        // throws InvalidFunctionArgException naming argument 1.
        if (number == null || number.length() == 0) {
            return "$0.00";
        }
        StringBuffer ret = new StringBuffer();
        try {
            double num = Double.parseDouble(number);
            boolean neg = false;
            if (num < 0) {
                neg = true;
                // The minus sign is dropped from the text too, so roundoff sees the same digits as
                // the now-positive number.
                number = number.substring(1, number.length());
                num = -num;
            }
            if (neg) {
                ret.append('(');
            }
            ret.append('$');
            synchronized (decimalFormatter) {
                ret.append(decimalFormatter.format(roundoff(num, number)));
            }
            if (neg) {
                ret.append(')');
            }
        } catch (NumberFormatException e) {
            throw new InvalidFunctionArgException("DollarFormat", 1, number,
                    RB.getString(CFPage.class, "CFPage.Number"));
        }
        return ret.toString();
    }

    public final String DecimalFormat(Object value) {
        // Rounds half up to cents before formatting: 0.125 becomes Math.round(12.5) = 13, then
        // 0.13, so the output is "0.13". An empty value gives "0.00".
        double number = formattableDouble(value);
        synchronized (decimalFormatter) {
            return (decimalFormatter.format(Math.round(number * 100) / 100.0));
        }
    }

    public static String FormatBaseN(int number, int radix) {
        // The radix must be 2 to 36. Radix 2 and 16 format the unsigned bits, so FormatBaseN(-1,
        // 16) is "ffffffff"; other radixes keep the sign, so FormatBaseN(-10, 10) is "-10".
        // Letters come out lowercase.
        if (radix < 2 || radix > 36) {
            throw new InvalidRadixException("FormatBaseN", radix);
            // Hex and binary use unsigned value.
        } else {
            try {
                if ((radix == 2) || (radix == 16)) {
                    return Long.toString(unsignedInt(number), radix);
                } else // other radixes use the signed value
                {
                    return Long.toString(number, radix);
                }
            } catch (NumberFormatException ex) {
                throw new IllegalFuncArgumentException("FormatBaseN",
                        Integer.toString(number), 1, int.class);
            }
        }
    }

    public static int InputBaseN(String string, int radix) {
        try {
            // A lowercase "0x" prefix is removed whatever the radix; an uppercase "0X" is not.
            if (string.startsWith("0x")) {
                string = string.substring(2, string.length());
            }
            // Thirty-two characters is the longest binary form of a 32-bit value, so longer input
            // is rejected before parsing.
            if (string.length() > 32) {
                throw new InvalidBaseNumberException(string, radix);
            }
            /* Parse as a long so the full unsigned 32-bit range is accepted;
            intValue() then wraps it to a signed int.
            */
            Long lng = new Long(Long.parseLong(string, radix));
            // Example: "ffffffff" in radix 16 parses to 4294967295 and becomes -1 as an int. Text
            // that is invalid in the radix throws InvalidBaseNumberException.
            return lng.intValue();
        } catch (NumberFormatException ne) {
            throw new InvalidBaseNumberException(string, radix);
        }
    }

    // Treats the argument as unsigned
    protected static long unsignedInt(int arg) {
        // Example: -1 becomes 4294967295, the same 32 bits read as unsigned.
        return arg & 0x0FFFFFFFFL;
    }

    public final String ToString(Object any_value) {
        // Binary is decoded with the response's character encoding. Other values go through
        // Cast._String.
        if (any_value instanceof byte[]) {
            String responseEncoding = pageContext.getResponse()
                    .getCharacterEncoding();
            try {
                return new String((byte[]) any_value, responseEncoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(responseEncoding);
            }
        }
        return Cast._String(any_value);
    }

    /**
        Overloaded version for handling an encoding
    */
    public final String ToString(Object any_value, String encoding) {
        // Only binary values can be decoded with an explicit charset. An unsupported charset
        // throws EncodingException, and a non-binary value throws InvalidEncodingUsageException.
        if (any_value instanceof byte[]) {
            try {
                return new String((byte[]) any_value, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(encoding);
            }
        }

        // an encoding is only valid for binary values
        throw new InvalidEncodingUsageException("toString");
    }

    /**
     * Overridden to throw, so string concatenation or logging of a page object raises
     * InvalidFunctionNoArgException instead of printing it.
     */
    public final String toString() {
        throw new InvalidFunctionNoArgException("toString");
    }

    public final String CreateUUID() {
        // CreateUUID passes true and CreateGUID false to UUIDUtils.createUUID; the flag selects
        // the output form.
        return coldfusion.util.UUIDUtils.createUUID(true);
    }

    public final String CreateGUID() {
        return coldfusion.util.UUIDUtils.createUUID(false);
    }

    public static String HTMLCodeFormat(String html, double version) {
        return StringFormatter.htmlCodeFormat(html, version);
    }

    public static String HTMLCodeFormat(String html) {
        // The one-argument HTMLCodeFormat and HTMLEditFormat pass version 2.0.
        return HTMLCodeFormat(html, 2.0);
    }

    public static String HTMLEditFormat(String html, double version) {
        return StringFormatter.htmlEditFormat(html, version);
    }

    public static String HTMLEditFormat(String html) {
        return HTMLEditFormat(html, 2.0);
    }

    /**
        Returns struct of all functions, keyed by function name. Methods starting with
        _ or a lowercase letter are excluded
    */
    public final Map GetFunctionList() {
        // Built from the public methods of the calling page's runtime class. A name is kept when
        // its first character is not '_' and equals its own uppercase, so IsValid and Len are kept
        // and isValid and toString are not. Values are empty strings; only the keys matter. The
        // six names added at the end have no method here.
        if (functionList == null) {
            // create only when requested
            functionList = StructNew();
            Method[] methods = getClass().getMethods();

            for (int i = 0; i < methods.length; i++) {
                // filter out _ and lowercase methods
                String name = methods[i].getName();
                char c = name.charAt(0);
                if (c != '_' && c == Character.toUpperCase(c)) {
                    functionList.put(name, "");
                }
            }
            //add custom function
            functionList.put("WriteDump", "");
            functionList.put("WriteLog", "");
            functionList.put("Trace", "");
            functionList.put("Location", "");
            functionList.put("Throw", "");
            functionList.put("IsNull", "");
        }

        return functionList;
    }

    /**
        Since we use out rather than cfout, we have to handle case where we are inside cfoutput.
    */
    public final boolean WriteOutput(String string) throws java.io.IOException {
        //If the parent is an output tag, we must disable the expansion in there.
        JspWriter outWriter = pageContext.getOut();
        // The writer's cfoutput flag is switched on for the print and off again afterwards, so the
        // text is written out as given inside an output block.
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(true);
        }

        outWriter.print(string);

        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(false);
        }

        return true;
    }

    public final boolean WriteBody(String string) throws Exception {
        //If the parent is an output tag, we must disable the expansion in there.
        GenericTag parentTag = pageContext.getParentTag();
        // Allowed only when the immediate parent tag is a BodyTag; anywhere else
        // InvalidWriteBodyUsageException is thrown before anything is written.
        if (!(parentTag instanceof BodyTag)) {
            throw new InvalidWriteBodyUsageException();
        } else {
            JspWriter outWriter = pageContext.getOut();
            if (outWriter instanceof CFOutput) {
                ((CFOutput) outWriter).cfoutput(true);
            }

            outWriter.print(string);

            if (outWriter instanceof CFOutput) {
                ((CFOutput) outWriter).cfoutput(false);
            }

            return true;
        }
    }

    public static String XMLFormat(String string) {
        return StringFormatter.xmlFormat(string);
    }

    public static String XMLFormat(String string, boolean escapeNewSet) {
        return StringFormatter.xmlFormat(string, escapeNewSet);
    }

    public static String JSStringFormat(String string) {
        return StringFormatter.jsStringFormat(string);
    }

    public final String GetHttpTimeString(Object date) {
        String retString = "";
        // Dates are formatted directly. Strings are parsed with ParseDateTime first. Anything else
        // goes through Cast._Date. All three format in GMT under the shared formatter's lock.
        if (date instanceof Date) {
            synchronized (httpDateFormatter) {
                retString = httpDateFormatter.format((Date) date);
            }
        } else if (date instanceof String) {
            synchronized (httpDateFormatter) {
                retString = httpDateFormatter.format(ParseDateTime((String) date));
            }
        } else {
            Date d = Cast._Date(date);
            synchronized (httpDateFormatter) {
                retString = httpDateFormatter.format(d);
            }
        }

        return retString;
    }

    public final String GetHttpTimeString() {
        // Wraps the current time so the no-argument form gives the present moment in GMT.
        return GetHttpTimeString(new OleDateTime(new Date()));
    }

    public static String Hash(Object string, String algorithm, String encoding,
            int numIterations) throws IOException {
        // Passes an empty string as the fourth argument of SecurityUtils.hash, along with the
        // iteration count.
        RequestMonitorEventProcessor.onFunctionStart("Hash");
        String output = SecurityUtils.hash(string, algorithm, encoding, "",
                numIterations);
        RequestMonitorEventProcessor.onFunctionEnd("Hash");
        return output;
    }

    public static String Hash(Object string, String algorithm, String encoding)
            throws IOException {
        RequestMonitorEventProcessor.onFunctionStart("Hash");
        String output = SecurityUtils.hash(string, algorithm, encoding, "");
        RequestMonitorEventProcessor.onFunctionEnd("Hash");
        return output;
    }

    public static String Hash(Object string, String algorithm)
            throws IOException {
        // The default encoding is the runtime's default charset, and the one-argument form uses
        // the algorithm "CFMX_COMPAT".
        return Hash(string, algorithm, RuntimeServiceImpl.getDefaultCharset());
    }

    public static String Hash(Object string) throws IOException {
        return Hash(string, "CFMX_COMPAT");
    }

    public static String HMac(Object message, Object key) throws IOException {
        // A missing algorithm and encoding are passed as null, leaving the choice to
        // SecurityUtils.hmac.
        return HMac(message, key, null);
    }

    public static String HMac(Object message, Object key, String algorithm)
            throws IOException {
        return HMac(message, key, algorithm, null);
    }

    public static String HMac(Object message, Object key, String algorithm,
            String encoding) throws IOException {
        RequestMonitorEventProcessor.onFunctionStart("HMac");
        String output = SecurityUtils.hmac(message, key, algorithm, encoding);
        RequestMonitorEventProcessor.onFunctionEnd("HMac");
        return output;
    }

    public final Object SetVariable(String name, Object value) {
        // The value passes through _arrayAssign before it is stored, and that same value is what
        // the method returns.
        value = _arrayAssign(value);

        try {
            // The name is compiled as an assignment target. A name that does not compile becomes
            // InvalidVariableNameException rather than a parse error.
            ExprClassLoader.set(name, value, this);
        } catch (coldfusion.compiler.ParseException ex) { // if name doesn't compile for set statement
            throw new InvalidVariableNameException(name, "SetVariable");
        }

        return value;
    }

    public final String GetLocale() {

        // The page's Java locale is mapped back to a locale name. If the manager has no name for
        // it, or throws, the default locale's name is returned instead.
        Locale locale = GetLocaleObj();
        CFLocale cflocale = null;
        try {
            cflocale = cfLocaleMgr.getCFLocale(locale);
        } catch (CFLocaleMgrException cf) {
        }
        if (cflocale == null)
            cflocale = cfLocaleMgr.getDefaultCFLocale();
        return cflocale.GetCFLocaleString();
    }

    public final String GetLocaleDisplayName() {
        Locale current = GetLocaleObj();

        // The current locale's name is written in its own language.
        return current.getDisplayName(current);
    }

    public final String GetLocaleDisplayName(String locale) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        // The named locale is described in the language of the page's current locale.
        return cflocale.GetJavaLocaleObj().getDisplayName(GetLocaleObj());
    }

	/**
	 * Thrown by CreateObject for .NET objects when the port argument is not an integer; port keeps
	 * the text given.
	 */
	public static class InvalidPortException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String port;

		public InvalidPortException(String port) {
			this.port = port;
		}
	}
	
	/**
	 * Thrown when a range or regex overload of IsValid is called with a validation type that
	 * overload does not handle; validType names the type that was expected.
	 */
	public static class InvalidValidationTypeException extends ExpressionException {
		public String validType;

		InvalidValidationTypeException(String validType) {
			this.validType = validType;
		}
	}
	
	public static class InvalidRegexValidationTypeException extends ExpressionException {}
	
	public static class IllegalParamTypeException extends ExpressionException {}
	
	public static class InvalidRangeValidationTypeException extends ExpressionException {}

	public final String GetLocaleDisplayName(String localeString, String inLocale) {
		CFLocale cflocale = cfLocaleMgr.getCFLocale(localeString);
		CFLocale inCFLocale = cfLocaleMgr.getCFLocale(inLocale);
		// The first locale is described in the language of the second; both names go through the
		// locale manager and may throw.
		return cflocale.GetJavaLocaleObj().getDisplayName(inCFLocale.GetJavaLocaleObj());
	}
	
    private Locale GetLocaleObj() {
        // Asks the locale manager for the Java locale tied to this page context; every page-locale
        // lookup in this class goes through here.
        return cfLocaleMgr.getLocaleObj(pageContext);
    }
	
	/***
	 * SetLocale(String new_locale)
	 * 
	 * @param new_locale
	 *            String denoting new locale
	 * @return String: previousLocale
	 */
	public final String SetLocale(String new_locale) {
		// Returns the previous locale name. The response gets the new locale and a
		// Content-Language header of language and country, such as "de-DE".
		HttpServletResponse response = (HttpServletResponse) pageContext
				.getResponse();
		String oldLocale = GetLocale();
		Locale newLocale;
		try {
			CFLocale cflocale = cfLocaleMgr.getCFLocale(new_locale);
			newLocale = cflocale.GetJavaLocaleObj();
		} catch (CFLocaleMgrException e) {
			throw new RuntimeWrapper(e);
		}
		String orig_encoding = response.getCharacterEncoding();
		// Setting a locale on a servlet response may change its charset, which is why the original
		// encoding is read just before this call.
		response.setLocale(newLocale);
		response.setHeader("Content-Language", newLocale.getLanguage() + "-" + newLocale.getCountry());

		// If the response was in the runtime default charset, the content type is reset to that
		// charset. Otherwise the original charset is restored only when the locale change altered
		// it.
		if (orig_encoding.equalsIgnoreCase(RuntimeServiceImpl.getDefaultCharset())) {
			response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
		} else {
			String localeEncoding = response.getCharacterEncoding();
			// If the content-type returned is the same as the encoding,
			// there's no need to do this
			if (!orig_encoding.equalsIgnoreCase(localeEncoding)) {
				response.setContentType("text/html; charset=" + orig_encoding);
			}
		}

		return oldLocale;
	}

	public static String generate3DesKey(String hexKey) {
		return Encryptor.generate3DesKey(hexKey);
	}

	public final String GenerateSecretKey(String algorithm) {
		RequestMonitorEventProcessor
		.onFunctionStart("GenerateSecretKey");
		// Passes -1 as the key size; the two-argument form lets the page give one.
		String output = Encryptor.generateSecretKey(algorithm, -1);
		RequestMonitorEventProcessor
				.onFunctionEnd("GenerateSecretKey");
		return output;

	}

	public final String GenerateSecretKey(String algorithm, int keysize) {
		RequestMonitorEventProcessor
				.onFunctionStart("GenerateSecretKey");
		String output =  Encryptor.generateSecretKey(algorithm, keysize);
		RequestMonitorEventProcessor
				.onFunctionEnd("GenerateSecretKey");
		return output;
	}

	public final String GeneratePBKDFKey(String algorithm, String value, String salt, int iterations, int keysize) {
		RequestMonitorEventProcessor
		.onFunctionStart("GeneratePBKDFKey");
		String output =  Encryptor.generatePBKDFKey(algorithm, value, salt, iterations, keysize);
		RequestMonitorEventProcessor
		.onFunctionEnd("GeneratePBKDFKey");
		return output;
		
	}
	
	public String Encrypt(String string, String key, String algorithm, String encodinng) {
		// The IV is null and the PBKDF value 0 in this form. The shorter forms default the
		// encoding to "UU" and the algorithm to "CFMX_COMPAT".
		return Encrypt(string, key, algorithm, encodinng, null, 0);
	}

	public static String Encrypt(String string, String key, String algorithm, String encodinng,
			byte[] IV){
		return Encrypt(string, key, algorithm, encodinng, IV, 0);
	}
	
	public static String Encrypt(String string, String key, String algorithm,
			String encodinng, byte[] IV, int pbkdf){
		RequestMonitorEventProcessor.onFunctionStart("Encrypt");
		String output =  Encryptor.encrypt(string, key, algorithm, encodinng, IV, pbkdf);
		RequestMonitorEventProcessor.onFunctionEnd("Encrypt");
		return output;
	}

	public byte[] EncryptBinary(byte[] inputBinary, String key)
	{
		// The default algorithm is "CFMX_COMPAT", with a null IV and a PBKDF value of 0.
		return EncryptBinary ( inputBinary, key, "CFMX_COMPAT" );
	}


	public byte[] EncryptBinary(byte[] inputBinary, String key, String algorithm)
	{
		return EncryptBinary(inputBinary, key, algorithm, null, 0);
	}

	public static byte[] EncryptBinary(byte[] inputBinary, String key, String algorithm, byte[] IV){
		RequestMonitorEventProcessor.onFunctionStart("EncryptBinary");
		byte[] output =  Encryptor.encrypt(inputBinary, key, algorithm, IV, 0);
		RequestMonitorEventProcessor.onFunctionEnd("EncryptBinary");
		return output;
	}

	public static byte[] EncryptBinary(byte[] inputBinary, String key, String algorithm, byte[] IV, int pbkdf){
		RequestMonitorEventProcessor.onFunctionStart("EncryptBinary");
		byte[] output =  Encryptor.encrypt(inputBinary, key, algorithm, IV, pbkdf);
		RequestMonitorEventProcessor.onFunctionEnd("EncryptBinary");
		return output;
	}

	public String Encrypt(String string, String key, String algorithm){
		return Encrypt(string, key, algorithm, "UU");
	}

	public String Encrypt(String string, String key){
		return Encrypt(string, key, "CFMX_COMPAT");
	}

	public static String Decrypt(String string, String key, String algorithm, String encodinng){
		// Same defaults as Encrypt: null IV, PBKDF 0, encoding "UU" and algorithm "CFMX_COMPAT" in
		// the shorter forms.
		return Decrypt(string, key, algorithm, encodinng, null, 0);
	}

	public static String Decrypt(String string, String key, String algorithm,
			String encodinng, byte[] IV){
		return Decrypt(string, key, algorithm, encodinng, IV, 0);
	}
	
	public static String Decrypt(String string, String key, String algorithm, String encodinng, byte[] IV, int pbkdf){
		RequestMonitorEventProcessor.onFunctionStart("Decrypt");
		String output =  Encryptor.decrypt(string, key, algorithm, encodinng, IV, pbkdf);
		RequestMonitorEventProcessor.onFunctionEnd("Decrypt");
		return output;
	}

	public static byte[] DecryptBinary(byte[] inputBinary, String key){
		return DecryptBinary(inputBinary, key, "CFMX_COMPAT");
	}


	public static  byte[] DecryptBinary(byte[] inputBinary, String key, String algo){
		return DecryptBinary(inputBinary, key, algo, null, 0);
	}

	public static byte[] DecryptBinary(byte[] inputBinary, String key, String algorithm, byte[] IV){
		RequestMonitorEventProcessor.onFunctionStart("DecryptBinary");
		byte[] output =  Encryptor.decrypt(inputBinary, key, algorithm, IV, 0);
		RequestMonitorEventProcessor.onFunctionEnd("DecryptBinary");
		return output;
	}
	
	public static byte[] DecryptBinary(byte[] inputBinary, String key, String algorithm, byte[] IV, int pbkdf){
		RequestMonitorEventProcessor.onFunctionStart("DecryptBinary");
		byte[] output =  Encryptor.decrypt(inputBinary, key, algorithm, IV, pbkdf);
		RequestMonitorEventProcessor.onFunctionEnd("DecryptBinary");
		return output;
	}
	
	public static  String Decrypt(String string, String key, String algorithm){
		return Decrypt(string, key, algorithm,"UU");
	}

	public static  String Decrypt(String string, String key){
		return Decrypt(string, key, "CFMX_COMPAT","UU");
	}		

	public static String BinaryEncode(Object inputbinary, String encodinng){
		return Encryptor.binaryEncode(inputbinary, encodinng);
	}

	public final byte[] CharsetDecode(String string, String charencoding){
		// The string is encoded to bytes in the named charset by the inherited _Binary.
		return _Binary(string, charencoding);
	}

	public final String CharsetEncode(Object inputbytes,String charencoding){
		byte[] inputbinary;
		// Only a byte array is accepted. Any other value throws InvalidInputBinaryException with
		// its string form. An unknown charset name throws EncodingException.
		if (inputbytes instanceof byte[])
			inputbinary = Cast._Binary(inputbytes);
		else
			throw new Encryptor.InvalidInputBinaryException(inputbytes.toString(), "CharsetEncode");
		String toReturn = null;
		try{ 
			toReturn = new String(inputbinary,charencoding);
		}
		catch(UnsupportedEncodingException uee){
			throw new EncodingException(charencoding);
		}	
		return toReturn;
	}

	public static  byte[] BinaryDecode(String string, String encodinng){
			return Encryptor.binaryDecode(string, encodinng);
	}
	
	
	
	public final Object CreateObject(String className) throws Throwable {
		// A blank name is rejected before the component lookup. The page's import list is passed
		// on so that names in imported packages resolve.
		if ((className.trim().length() == 0))
			throw new ObjectTag.InvalidClassException();

		return ComponentProxyFactory.getProxy(className, pageContext, importList, null);
	}

	public final Object CreateObject(String type, String className) throws java.lang.ClassNotFoundException, Throwable {
		// The type is compared ignoring case. "COMPONENT" takes the one-argument path; every other
		// type goes through the four-argument form with nulls.
		if (type.equalsIgnoreCase("COMPONENT")) {
			return CreateObject(className);
		} else {
			return CreateObject(type, className, null, null);
		}
	}

	public final Object CreateObject(String type, String className, Object thirdArg) throws java.lang.ClassNotFoundException, Throwable {
		// A web service given a Struct sends that struct straight to createObjectProxy as its
		// properties. The listed types take the third argument as text. Any other type is rejected
		// with UnknownObjectTypeException; only the two-argument form reaches createObjectProxy
		// with such a type, and then with an empty property map.
		if (type.equalsIgnoreCase("webservice") && (thirdArg instanceof Struct))
			return createObjectProxy(type, className, (Struct) thirdArg);
		else
			if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET") ||
					type.equalsIgnoreCase("webservice") || type.equalsIgnoreCase("CORBA") ||
					type.equalsIgnoreCase("COM"))
				return CreateObject(type, className, Cast._String(thirdArg), null);
			else
				throw new UnknownObjectTypeException(type);
	}

	public final Object CreateObject(String type, String className, String contextOrPortName, String serverOrLocale) throws java.lang.ClassNotFoundException, Throwable {
		// A .NET object gets a null port so the service's local port is used; every other type
		// gets "CREATE" as its action.
		if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET"))
			return CreateObject(type, className, contextOrPortName, serverOrLocale, null);
		else
		return CreateObject(type, className, contextOrPortName, serverOrLocale, "CREATE");
	}

	public final Object CreateObject(String type, String className, String contextOrPortName, String serverOrLocale, String actionOrPort) throws java.lang.ClassNotFoundException, Throwable {
		return CreateObject(type, className, contextOrPortName, serverOrLocale, actionOrPort, "tcp", false);
	}

	public final Object CreateObject(String type, String className, String contextOrPortName, String serverOrLocale, String actionOrPort, String protocol, boolean secure) throws java.lang.ClassNotFoundException, Throwable {
		// The map is filled per type. A web service gets port and wsdl2javaargs, CORBA gets
		// context and protocol, COM gets context, server and action, and a component adds nothing.
		Map props = new HashMap();
		
		if (type.equalsIgnoreCase("COMPONENT")){
			// no extra properties for components
		}
		else if (type.equalsIgnoreCase("webservice")) {
			props.put("port", contextOrPortName);
			props.put("wsdl2javaargs", serverOrLocale);
		}
		else if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
			props.put("ASSEMBLY", contextOrPortName);
			props.put("server", serverOrLocale);
			int dtnetPort = ServiceFactory.getDotNetService().getLocalDotnetPort();
			
			// A port given as text must parse as an int, so "7000" gives 7000 and "abc" throws
			// InvalidPortException. Without one, the service's local port is used.
			if((actionOrPort!=null)){
				try{
					dtnetPort = Integer.parseInt(actionOrPort);					
				}catch(NumberFormatException numEx){
					throw new InvalidPortException((String)actionOrPort);
				}
			}			
			props.put("port", String.valueOf(dtnetPort));
			props.put("protocol",protocol);
			props.put("secure",secure);			
						
		}
		else if (type.equalsIgnoreCase("CORBA")) {
			props.put("context", contextOrPortName);
			props.put("protocol", serverOrLocale);
		}
		else if (type.equalsIgnoreCase("COM")) {
			props.put("context", contextOrPortName);
			props.put("server", serverOrLocale);
			props.put("action", actionOrPort);
		}
		return createObjectProxy(type, className, props);
	}

	public final Object createObjectProxy(String type, String className, Map properties) throws Throwable {
		if ((className.trim().length() == 0))
			throw new ObjectTag.InvalidClassException();

		// The page context and import list are added to the caller's map itself, so a Struct
		// passed by the page gains these two keys.
		properties.put("pageContext", pageContext);
		properties.put("importList", importList);

		if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
			DotNetService dotNetService = ServiceFactory.getDotNetService();
			String outputDir = dotNetService.getOutputDir();
			// For .NET, the proxy output directory is fixed on first use: a "dotNetProxy" folder
			// under the compiler output directory from the servlet context. It is created inside a
			// privileged block and its absolute path is stored on the service, so later calls skip
			// this step. File.mkdir creates only the last level, so the parent must already exist.
			if(outputDir == null)
			{
				outputDir = (String)pageContext.getServletContext().getAttribute("coldfusion.compiler.outputDir");
				final File outputDirFile = new File(outputDir, "dotNetProxy");
				AccessController.doPrivileged(
						new PrivilegedAction()
						{
							public Object run()
							{
								if(!outputDirFile.exists())
									outputDirFile.mkdir();
								return null;
							}
	
						});
				dotNetService.setOutputDir(outputDirFile.getAbsolutePath());
			}
		}
		return ProxyFactory.getProxy(type, className, properties);
	}
	
	public final Object CreateDynamicProxy(Object cfc, List<String> listOfInterfaces) throws Throwable
	{
		// A String is taken as a component name and resolved with the import list. Any other value
		// is cast to TemplateProxy, so a non-component object throws ClassCastException.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_DYNAMICPROXY);
		if(cfc instanceof java.lang.String)
		{
			//If cfcName is passed as String
			return CFCDynamicProxy.createDynamicProxy((String)cfc, listOfInterfaces, pageContext, importList);
		}
		else
		{
			//if component is passed as a parameter
			return CFCDynamicProxy.createDynamicProxy((TemplateProxy)cfc, listOfInterfaces, pageContext, importList);
		}
	}

	public static boolean IsObject( Object object )
    {
        // Invokable objects always count as objects. Simple values, structs, arrays, UDFs, queries
        // and XML do not. Anything else left over, such as a Java object, counts.
        if ( ( object instanceof Invokable ) == true || ( object instanceof NamedInvokable ) == true )
        {
        	return true;
        }
        if(IsSimpleValue(object) ||
                IsStruct(object) ||
                IsArray(object) ||
                IsCustomFunction(object) ||
                QueryFunction.IsQuery(object) ||
                IsXml(object)
                ){
        	return false;
        }
        return true;
    }

	public final void ReleaseComObject(Object obj) throws Throwable{
		// Only COM proxies are released; any other value is ignored without error.
		if(obj instanceof ComProxy){
			((ComProxy)obj).release();
		}
	}

	public static String DE(String input) {
		// Wraps the text in double quotes and doubles each embedded double quote, so He said "hi"
		// becomes "He said ""hi""". Single quotes are left alone, so the result can be evaluated
		// back to the same string.
		StringBuffer result = new StringBuffer();
		result.append('"');
		for(int i=0 ; i<input.length() ; i++) {
			char c = input.charAt(i);
			if(c == '"') result.append('"');
			result.append(c);
		}
		result.append('"');
		return result.toString();	 
	}

	public static Object Duplicate(Object obj) throws IllegalAccessException {
		return ObjectDuplicator.duplicate(obj, null);
	}

	public final String GetBaseTagList(){
		// Starts from this page's parent tag.
		return GetBaseTagList(parent);
	}

	final public String GetBaseTagList(Tag parentTag) {
		// Walks up the tag chain, innermost first. Runtime tags contribute their public name
		// upper-cased, other tags their toString, and tags with no name are skipped. No ancestors
		// gives the empty string.
		StringBuffer varList = new StringBuffer();
		Tag parent = parentTag;
		while (parent != null) {
			String tagName = null;
			if (parent instanceof GenericTag) {
				tagName = ((GenericTag) parent).getTagPublicName();
				if (tagName != null) {
					tagName = tagName.toUpperCase();
				}
			} else {
				tagName = parent.toString();
			}
			if (tagName != null) {
				if (varList.length() > 0)
					varList.append(',');
				varList.append(tagName);
			}

			parent = parent.getParent();
		}
		return varList.toString();
	}
	public final boolean IsValid(String validType, Object value) {

		// Null fails validation before the type is looked at. REGEX and RANGE need their own
		// overloads and throw here. COMPONENT is answered by IsInstanceOf.
		if (value == null) return false;
		String typeUC = validType.toUpperCase();
		if(typeUC.equals("REGEX") || typeUC.equals("REGULAR_EXPRESSION"))
			throw new InvalidRegexValidationTypeException();
		else if(typeUC.equals("RANGE")){
			throw new InvalidRangeValidationTypeException();
		}
		else if (typeUC.equals("COMPONENT")) {
			return IsInstanceOf(value, "component");
		}
		// Check for ipv6 address
		else if(typeUC.equals("URL"))
		{
			String thisvalue = Cast._String(value).trim();
			// A URL containing both '[' and ']' is checked with the "urlipv6" validator, so
			// bracketed IPv6 hosts are accepted.
			if (thisvalue.indexOf('[')!=-1 && thisvalue.indexOf(']')!=-1)
			{
                validType = "urlipv6";
			}
		}
		try {
			CFTypeValidator validator = null;
			// An unknown type name gets no validator and throws IllegalParamTypeException; only a
			// failed validation returns false.
			validator = CFTypeValidatorFactory.getExtendedValidator(validType.trim());
			if (validator != null) {
				validator.validate(value);
				return true;
			} else {
				throw new IllegalParamTypeException();
			}
		} catch (CFTypeValidationException ex) {
			return false;
		}
	}
	
	public final boolean isValid(String validType, Object value) {
		return this.IsValid(validType, value);
	}


	public final boolean IsValid(String validType, String value, double min, double max) {

		// Only RANGE is allowed here. Both bounds go to CFNumberValidator with false as the first
		// argument, and a value outside them or not numeric returns false.
		if (!(validType.toUpperCase().equals("RANGE"))) throw new InvalidValidationTypeException("RANGE");

		try {
			CFNumberValidator validator = new CFNumberValidator();
			validator.setLowerBound(false, min);
			validator.setUpperBound(false, max);
			validator.validate(value);
			return true;
		} catch (CFTypeValidationException ex) {
			return false;
		}
	}
	
	public final boolean isValid(String validType, String value, double min, double max) {
		return this.IsValid(validType, value, min, max);
	}


	public final boolean IsValid(String validType, String value, String pattern) {
		// Only REGEX or REGULAR_EXPRESSION is allowed. The pattern is compiled into a validator
		// for this call, and a non-matching value returns false.
		if (!((validType.toUpperCase().equals("REGEX")) || (validType.toUpperCase().equals("REGULAR_EXPRESSION"))))
			throw new InvalidValidationTypeException("REGEX");
		try {
			CFTypeValidator validator = CFTypeValidatorFactory.getRegExValidator(pattern);
			validator.validate(value);
			return true;
		} catch (CFTypeValidationException ex) {
			return false;
		}
	}

	public final boolean IsBinary(Object obj){
		if(obj instanceof byte[]){
			return true;
		}
		return false;
	}

	public static boolean IsBoolean( final Object runtimeValue )
	{
		return internalIsBoolean(runtimeValue);
	}

    /**
     * Returns <code>true</code> if the specified value is a user-defined function.
     */
	public static boolean IsCustomFunction(Object cfValue){
		return cfValue instanceof UDFMethod;
	}

    public static boolean IsClosure(Object cfValue)
    {
        return cfValue instanceof Closure;
    }

	public final Object JavaCast(String type, Object object) {

		// Type names match in any case. "float" goes through Cast._double and is narrowed by the
		// Float constructor. "null" returns null whatever the value. A type ending in "[]" with a
		// List becomes a Java array of the element type, so "int[]" converts each entry. Anything
		// else, including "[]" with a non-list, throws JavaCastException.
		if (type.equalsIgnoreCase("byte"))
			return new Byte(Cast._byte(object));
		else if (type.equalsIgnoreCase("char"))
			return new Character(Cast._char(object));
		else if (type.equalsIgnoreCase("short"))
			return new Short(Cast._short(object));
		else if (type.equalsIgnoreCase("int"))
			return new Integer(Cast._int(object));
		else if (type.equalsIgnoreCase("long"))
			return new Long(Cast._long(object));
		else if (type.equalsIgnoreCase("float"))
			return new Float(Cast._double(object));
		else if (type.equalsIgnoreCase("double"))
			return new Double(Cast._double(object));
		else if (type.equalsIgnoreCase("boolean"))
			return Cast._boolean(object) ? Boolean.TRUE : Boolean.FALSE;
		else if (type.equalsIgnoreCase("string"))
			return Cast._String(object);
		else if(type.equalsIgnoreCase("bigdecimal"))
			return Cast._BigDecimal(object);
		else if(type.equalsIgnoreCase("null"))
			return null;
		else if (type.endsWith("[]") && object instanceof List){
			type = type.substring(0,type.length()-2);
			return Cast.toJavaArray(type, (List)object );
		}
		throw new JavaCastException(type);
	}
	
	public static boolean IsWddx(Object obj){
		String importString;
		try{
			// A value with no string form is not WDDX and gives false.
			importString = Cast._String(obj);
		}
		catch (Exception ex){
			return false;
		}		
		WddxValidator validator = wddxValidator;
		// The validator is made on first use and then shared. Validation runs under its lock, and
		// any validation error gives false.
		if (wddxValidator == null){
			//Create the validator
			wddxValidator = new WddxValidator();
			validator = wddxValidator;
		}
		
		synchronized(wddxValidator){
			try{			
				validator.validate(importString);
				return true;
			}
			catch (Exception ex){
				return false;
			}
		}
	}

	public final String ToBase64(Object o)
	{

		// Strings are encoded with the response's character encoding before Base64. Other values
		// must convert to binary through Cast._Binary.
		if (o instanceof String)
		{
			String responseEncoding = pageContext.getResponse().getCharacterEncoding();
			return Base64Encoder.encode(_Binary((String)o, responseEncoding));

		}
		else
			return Base64Encoder.encode(Cast._Binary(o));
	}

	public final String ToBase64(Object o, String charset)
	{
		// The string is encoded with the given charset instead of the response's; non-strings are
		// converted as in the one-argument form.
		if(o instanceof String)
		{
			return Base64Encoder.encode(_Binary((String)o, charset));
		}	
		else
			return Base64Encoder.encode(Cast._Binary(o));
	}
	

    
	public static class InvalidInputTypeException extends NeoException {}

	public static class InvalidMetricException extends ExpressionException {
		public String metric;

		InvalidMetricException(String metric) {
			this.metric = metric;
		}
	}

	public static class InvalidBinaryValueException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String bVal;

		InvalidBinaryValueException(String bVal) {
			this.bVal = bVal;
		}
	}
    
    public final byte[] ToBinary(Object o) throws IOException, PDFException {
        // A byte array is returned as the same array. A PDF is deep-copied and written out with
        // its password. A spreadsheet is serialized. Anything else is read as Base64 text, and any
        // failure becomes InvalidBinaryValueException with the value's string form.
        if (o instanceof byte[])
            return (byte[]) o;
        if (o instanceof PDFDocWrapper){
            PDFDocWrapper newDoc = PDFDocWrapper.deepCopy((PDFDocWrapper)o, null);
            return (byte[]) new PDFDocOperation().getSourceAsByte(newDoc, newDoc.getPassword());
        }
        if (o instanceof ExcelInfo) {
            return SpreadSheetReadBinary((ExcelInfo) o);
        }
        try {
        	String val = Cast._String(o);
            return Base64Encoder.decode(val);
        }
        catch (Exception iaex) {
        	throw new InvalidBinaryValueException(o.toString());
        }
    }



	public Map GetBaseTagData(String baseTagName, int instancenumber) {
		// Walks ancestor tags comparing template names ignoring case. Each match counts
		// instancenumber down, so 1 returns the nearest match and 2 the second nearest. The
		// matched tag is cast to IncludeTag and its template's page scope is returned. A count of
		// 0 or less never reaches zero and ends in BaseTagNotFoundException.
		for (Tag tag = parent; tag != null; tag = tag.getParent()) {
			String tagName = _templateName(tag);
			if (baseTagName.equalsIgnoreCase(tagName)) {
				if (--instancenumber == 0) {
					CfJspPage template = ((IncludeTag) tag).getTemplate();
					return new PageScope(template.pageContext);
				}
			}
		}
		throw new BaseTagNotFoundException(baseTagName, "GetBaseTagData");
	}

	public Map GetBaseTagData(String baseTagName) {
		return GetBaseTagData(baseTagName, 1);
	}


	public final String GetProfileString(String iniPath, String section, String entry) {
		return GetProfileString(iniPath, section, entry, null);
	}

	public final String GetProfileString(String iniPath, String section, String entry, String encoding) {
		// Reading is guarded by the SET_PROFILE_STRING permission. Any failure, such as a missing
		// file, is logged as a warning and the empty string is returned.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);
		try {
			IniUtils ini = new IniUtils(iniPath, encoding);
        	return ini.getProfileString(section, entry);
		}
		catch (Exception e) {
			CFLogs.APPLICATION_LOG.warn("GetProfileString: " + e);
		}
		return "";
	}



	public final FastHashtable GetProfileSections(String iniPath) {
		return GetProfileSections(iniPath, null);
	}
		                  
	public final FastHashtable GetProfileSections(String iniPath, String encoding) {
		// Reads all sections of the ini file with the given encoding; the one-argument form passes
		// null.
		IniUtils ini = new IniUtils(iniPath, encoding);
		return ini.getProfileSections();
	}

	public final String SetProfileString(String iniPath, String section, String entry, String value) {
		return SetProfileString(iniPath, section, entry, value, null);
	}

	public final String SetProfileString(String iniPath, String section, String entry, String value, String encoding) {
		// The permission is checked before the try, so a denied permission throws instead of
		// coming back as a message; the empty string means success.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);
		try {
			IniUtils ini = new IniUtils(iniPath, encoding);
		    ini.setProfileString(section, entry, value);
		}
		catch (Exception e) {
			// the error message is returned to the caller instead of being logged
			return e.getMessage();
		}

		return "";
	}

	// used by GetHTTPRequestData
	private String removeQuotes(String s)
	{
		// Removes one pair of surrounding double quotes, so a quoted charset becomes bare. Null or
		// unquoted values pass through unchanged.
		if (s != null && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length()-1);
		else
			return s;
	}

	public final FastHashtable GetHTTPRequestData()
	{
		return GetHTTPRequestData(true);
	}

	public final FastHashtable GetHTTPRequestData(boolean retrieveContent)
	{
		// The result holds protocol, headers, method and, only when retrieveContent is true,
		// content. Each header name keeps its first value only, since getHeader returns one value.
		FastHashtable http_data = new Struct() ;
		FastHashtable headers = new Struct() ;
		String key;
		Object sData;
		boolean bBinary = true;
		
		HttpServletRequest httpRequest = (HttpServletRequest)pageContext.getRequest();
		http_data.put("protocol", httpRequest.getProtocol());
		
		for (Enumeration e = httpRequest.getHeaderNames();e.hasMoreElements();) {
			key = (String)e.nextElement();
			headers.put(key, httpRequest.getHeader(key)); ;
		}

		// strip surrounding quotes from the following values
		String contentType = removeQuotes(httpRequest.getContentType());
		String char_encoding = removeQuotes(httpRequest.getCharacterEncoding());
			
		http_data.put("headers", headers);
		http_data.put("method", httpRequest.getMethod());

		// Content is text when the type is missing, starts with text/, or is form-encoded or
		// application/xml. Any other type, such as application/json, is returned as a byte array.
		if (retrieveContent) {
		   // Check if Binary Data
		   if (contentType == null ||
			   contentType.toLowerCase().startsWith("text/") ||
               contentType.toLowerCase().startsWith("application/x-www-form-urlencoded") ||
			   contentType.toLowerCase().startsWith("application/xml")) {
			bBinary = false;
		   }
			
		   // An unknown length of -1, as with chunked bodies, gives empty content. A read or
		   // decode failure also gives the empty string.
		   if (httpRequest.getContentLength() > -1)
		   {
			   try
			   {
				 byte[] cData = FusionContext.getCurrent().getRequestContent();  
				 if (bBinary)
				 {
					sData = cData ;
				 } else {
					// Without a request charset the bytes are decoded with the platform default
					// charset.
					if (char_encoding != null && char_encoding.length() > 0)
						sData = new String(cData, char_encoding);
					else
						sData = new String(cData);
				 }				
				 http_data.put("content", sData);
			   } catch (Exception e1) {
					http_data.put("content", "");
			   }
		   } else {
				http_data.put("content", "");
	       }
		}
		return http_data;	
	}
	
	public Object GetMetricData(String metric)
	{
	    MetricsService ms = ServiceFactory.getMetricsService();
        // PERF_MONITOR, in any case, returns the whole performance-monitor set. Other names are
        // upper-cased and looked up; an unknown name throws InvalidMetricException.
        if (metric.toUpperCase().equals("PERF_MONITOR"))
        {
            return ms.getPerfmonMetrics();
        }
	    Object value = ms.getMetric(metric.toUpperCase());
	    if (value == null) throw new InvalidMetricException(metric);
	    return value;
	}
	
    /** delegates to StringFormatter.scriptFormat() */
    public static String ToScript(Object obj, String varName) {
        // The defaults are wddxFormat true and ASFormat false.
        return ToScript(obj, varName, true, false);
    }

    /** delegates to StringFormatter.scriptFormat() */
    public static String ToScript(Object obj, String varName, boolean wddxFormat){
        return ToScript(obj, varName, wddxFormat, false);
    }

    /** delegates to StringFormatter.scriptFormat() */
    public static String ToScript(Object obj, String varName, boolean wddxFormat, boolean ASFormat){
        return StringFormatter.scriptFormat(obj, varName, wddxFormat, ASFormat);
    }
    
    public final boolean IsSOAPRequest()
    {
        return SOAPFunc.isSOAPRequest();
    }
    
    public final XmlNodeList GetSOAPRequest()
    {
        return SOAPFunc.getSOAPRequest(null);
    }

    public final XmlNodeList GetSOAPRequest(ServiceProxy webservice)
    {
        return SOAPFunc.getSOAPRequest(webservice);
    }
    
    public final XmlNodeList GetSOAPResponse(ServiceProxy webservice)
    {
        return SOAPFunc.getSOAPResponse(webservice);
    }
    
    public final Object GetSOAPResponseHeader(ServiceProxy webservice, String headerNamespace, String headerName)
    {
        // The header comes back in non-XML form unless asXML is given; the request-header forms
        // below use the same default.
        return SOAPFunc.getSOAPResponseHeader(webservice, headerNamespace, headerName, false);
    }
    
    public final Object GetSOAPResponseHeader(ServiceProxy webservice, String headerNamespace, String headerName, 
             boolean asXML)
    {
        return SOAPFunc.getSOAPResponseHeader(webservice, headerNamespace, headerName, asXML);
    }    
    
    public final Object GetSOAPRequestHeader(String headerNamespace, String headerName)
    {
        return SOAPFunc.getSOAPRequestHeader(headerNamespace, headerName, false);
    }
    
    public final Object GetSOAPRequestHeader(String headerNamespace, String headerName, boolean asXML)
    {
        return SOAPFunc.getSOAPRequestHeader(headerNamespace, headerName, asXML);
    }
    
    public final boolean AddSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue)
    {
        // mustUnderstand defaults to false, here and for request headers.
        return SOAPFunc.addSOAPResponseHeader(headerNamespace, headerName, headerValue, false);  
    }

    public final boolean AddSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
    {
        return SOAPFunc.addSOAPResponseHeader(headerNamespace, headerName, headerValue, mustUnderstand);
    }
    
    public final boolean AddSOAPRequestHeader(ServiceProxy webservice, String headerNamespace, 
    	String headerName, Object headerValue)
    {
        return SOAPFunc.addSOAPRequestHeader(webservice, headerNamespace, headerName, headerValue, false);
    }

    public final boolean AddSOAPRequestHeader(ServiceProxy webservice, String headerNamespace, 
    	String headerName, Object headerValue, boolean mustUnderstand)
    {    	
        return SOAPFunc.addSOAPRequestHeader(webservice, headerNamespace, headerName, headerValue, mustUnderstand);
    }
    
    
    
    public final boolean IsLocalHost(String ip) {
    	return IPAddressUtils.isLocalHost(ip); };
    public static String GetLocalHostIP() { return IPAddressUtils.getLocalHostIP(); };
    public static boolean IsIPV6() { return IPAddressUtils.isIPV6(); }
    public static boolean IsIPV6(String hostname) { return IPAddressUtils.isIPV6(hostname); }

    /** The metadata of a component instance or function; of any other value, its Java class. */
    public static Object GetMetadata(Object value) {
        // A component's metadata is reshaped by cfmlMetadata. A UDF returns its own metadata. Any
        // other value gives its Java class, and null gives null.
        if (value instanceof TemplateProxy) { return cfmlMetadata(((TemplateProxy) value).getMetadata()); }
        if (value instanceof UDFMethod) { return ((UDFMethod) value).getMetadata(); }
        return value == null ? null : value.getClass();
    }

    /** A component's metadata as a page sees it: a copy whose properties (a Java array inside) are an array, its base's too. */
    private static Map cfmlMetadata(Map metadata) {
        // The top-level entries are copied into a new collection, so the put calls below change
        // only the copy and not the map passed in. The properties array becomes a runtime Array,
        // and the extends chain is converted level by level.
        AttributeCollection m = new AttributeCollection();
        m.putAll(metadata);
        if (metadata.get("properties") instanceof Object[]) {
            Array properties = new Array();
            properties.addAll(java.util.Arrays.asList((Object[]) metadata.get("properties")));
            m.put("properties", properties);
        }
        if (metadata.get("extends") instanceof Map) {
            m.put("extends", cfmlMetadata((Map) metadata.get("extends")));
        }
        return m;
    }

    /** The metadata of the component of that dotted name, without making an instance. */
    public final Object GetComponentMetadata(String name) throws Throwable {
        // The dotted name is resolved to a template file without creating an instance; an unknown
        // name throws ComponentNotFoundException. Metadata is read through the template cache
        // using the file's canonical path.
        java.io.File file = TemplateProxyFactory.getTemplateFile(name, pageContext);
        if (file == null) { throw new TemplateProxyFactory.ComponentNotFoundException(name); }
        return cfmlMetadata(coldfusion.compiler.TemplateCache.get(file).componentMetadata(name, file.getCanonicalPath()));
    }

    public static boolean IsInstanceOf(Object obj, String typeName) {
    	// typename may fail to load (e.g. odd type names), 
    	// so return false instead of throwing
    	//
    	if (obj instanceof TemplateProxy) { return ((TemplateProxy)obj).isInstanceOf(typeName); }
    	// The type name is loaded without running static initialisers, using this class's loader.
    	// A name that cannot be loaded gives false. A proxy with no instance compares classes; one
    	// with an instance tests the wrapped object.
    	if (obj instanceof JavaProxy) {
    		Class typeNameClass;
    		try {
            	typeNameClass = Class.forName(typeName, false, CFPage.class.getClassLoader());
            } catch (Throwable e) { return false; } 
    		JavaProxy proxy = (JavaProxy)obj;
        	if (proxy.getObject() == null) {
        		if (typeNameClass.isAssignableFrom(proxy.getClazz())) { return true; };
        	} else {
        		// check the wrapped object rather than the proxy itself
        		return typeNameClass.isInstance(((JavaProxy)obj).getObject());
        	}
        	return false; }
    	
    	// default behaviour
    	Class typeNameClass;
    	try {
        	// Any other object is tested by class assignability, so a subclass or implementing
        	// class counts.
        	typeNameClass = Class.forName(typeName, false, CFPage.class.getClassLoader());
        } catch (Throwable e) { return false; }
    	return typeNameClass.isAssignableFrom(obj.getClass());
    }
    
    /** 
     *  Image 
     */
    public final String GetReadableImageFormats() {
    	// On hosts whose os.name starts with "Mac OS" a separate format list is used.
    	RequestMonitorEventProcessor.onFunctionStart("GetReadableImageFormats"); 
        String formats = "";
        if(System.getProperty("os.name").startsWith("Mac OS"))
            formats = ImageReader.getReadableFormatsForOSX();
        else
            formats = ImageReader.getReadableFormats();
    	RequestMonitorEventProcessor.onFunctionEnd("GetReadableImageFormats"); 
        return formats;
    }
    
    public final String GetWriteableImageFormats() {
    	RequestMonitorEventProcessor.onFunctionStart("GetWriteableImageFormats"); 
        String formats = "";
        if(System.getProperty("os.name").startsWith("Mac OS"))
            formats = ImageWriter.getWritableFormatsForOSX();
        else
            formats = ImageWriter.getWritableFormats();  
    	RequestMonitorEventProcessor.onFunctionEnd("GetWriteableImageFormats"); 
        return formats;
    }
    
    public final boolean IsImage(Object obj) {
        return (obj instanceof Image);
    }
    
    public final boolean IsImageFile(String path) {
    	// Reading the file as an image is the test: any exception while loading gives false, and a
    	// loaded image gives true. The event name starts with a lowercase letter, unlike the
    	// function.
    	RequestMonitorEventProcessor.onFunctionStart("isImageFile"); 
        boolean isImage = false;
        try {
            new Image(path, pageContext);
            isImage = true;
        }
        catch(Exception e) {
        }
    	RequestMonitorEventProcessor.onFunctionEnd("isImageFile"); 
        return isImage;
    }
    
    public final Struct ImageInfo(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageInfo"); 
        Struct info = img.info();
    	RequestMonitorEventProcessor.onFunctionEnd("ImageInfo"); 
        return info;
    }
    
    public final java.awt.image.BufferedImage ImageGetBufferedImage(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageGetBufferedImage"); 
        java.awt.image.BufferedImage bufferedImage = img.getCurrentImage();
    	RequestMonitorEventProcessor.onFunctionEnd("ImageGetBufferedImage"); 
        return bufferedImage;
    }
    
    public final byte[] ImageGetBLOB(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageGetBLOB"); 
        byte[] bytes = img.getImageBytes(null);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageGetBLOB"); 
        return bytes;
    }
    
    public final Image ImageNew() {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
        Image newImage = new Image();
    	RequestMonitorEventProcessor.onFunctionEnd("ImageNew"); 
        return newImage;
    }
    
    public final Image ImageNew(Object source) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
        Image newImage = null;
        // Dispatch on the source type: an existing Image is copied with the true flag, bytes, a
        // path string or a BufferedImage are loaded, and a Java proxy must wrap a BufferedImage.
        // Null or any other type throws InvalidInputTypeException.
        if(source == null) throw new InvalidInputTypeException();            
        if(source instanceof Image)
            newImage = new Image((Image)source, true);
        else if(source instanceof byte[])
            newImage = new Image((byte[])source);
        else if(source instanceof String)
            newImage = new Image((String)source, pageContext);
        else if(source instanceof java.awt.image.BufferedImage)
            newImage = new Image((java.awt.image.BufferedImage)source);
        else if(source instanceof JavaProxy) {
            Object bImg = ((JavaProxy)source).getObject();
            if (bImg instanceof java.awt.image.BufferedImage)
                newImage = new Image((java.awt.image.BufferedImage)bImg);
            else
               throw new InvalidInputTypeException();
        }
        else 
            throw new InvalidInputTypeException();
    	RequestMonitorEventProcessor.onFunctionEnd("ImageNew"); 
        return newImage;
    }
       
    public final void ImageWrite(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWrite"); 
        // The defaults are a null destination, quality 0.75 and overwrite true.
        img.write(null,.75f, true, pageContext);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWrite"); 
    }
    
    public final void ImageWrite(Image img, String destination) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWrite"); 
        img.write(Utils.getFileFullPath(destination, pageContext, true),.75f, true, pageContext);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWrite"); 
    }
    
    public final void ImageWrite(Image img, String destination, double quality) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWrite"); 
        img.write(Utils.getFileFullPath(destination, pageContext, true), (float)quality, true, pageContext);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWrite"); 
    }
    
    public final void ImageWrite(Image img, String destination, double quality, boolean overwrite) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWrite"); 
    	// A blank destination becomes null and a quality of 0 becomes 0.75, so a page can skip
    	// arguments positionally.
    	if(destination.trim().equals("")) destination = null;
    	if(quality==0) quality=.75d;
        img.write(Utils.getFileFullPath(destination, pageContext, true), (float)quality, overwrite, pageContext);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWrite"); 
    }
    
    public final Image ImageReadBase64(String data) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageReadBase64"); 
        Image img = new Image();
        img.readBase64(data); 
    	RequestMonitorEventProcessor.onFunctionEnd("ImageReadBase64"); 
        return img;
    }
    
    public final void ImageWriteBase64(Image img, String destination, String format) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64"); 
        // The defaults are inHTMLFormat false and overwrite true; the destination is resolved
        // against the page with the true flag.
        img.writeBase64(Utils.getFileFullPath(destination, pageContext, true), format, false, true);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64"); 
    }
    
    public final void ImageWriteBase64(Image img, String destination, String format, boolean inHTMLFormat) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64"); 
        img.writeBase64(Utils.getFileFullPath(destination, pageContext, true), format, inHTMLFormat, true);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64"); 
    }
    
    public final void ImageWriteBase64(Image img, String destination, String format, boolean inHTMLFormat, boolean overwrite) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64"); 
        img.writeBase64(Utils.getFileFullPath(destination, pageContext, true), format, inHTMLFormat, overwrite);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64"); 
    }
    
    public final Image ImageNew(String source, int width, int height) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
        // Calls the four-argument ImageNew with type "rgb", so two start and end pairs are
        // reported, one nested in the other.
        Image newImage = ImageNew(source, width, height, "rgb");
    	RequestMonitorEventProcessor.onFunctionEnd("ImageNew"); 
        return newImage;
    }
    
    public final Image ImageNew(String source, int width, int height, String type) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
        Image newImage = new Image(source, width,  height, type);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageNew"); 
        return newImage;
    }
    
    public final Image ImageNew(String source, int width, int height, String type, String canvasColor) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
    	// A blank type falls back to "rgb" before the canvas color is applied.
    	if(type.trim().length() == 0) type="rgb";
        Image newImage = new Image(source, width,  height, type, canvasColor);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageNew"); 
        return newImage;
    }
    
    public final void ImageClearRect(Image img, int x, int y, int width, int height) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageClearRect"); 
        img.clearRect(x, y, width, height);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageClearRect"); 
    }
    
    public final void ImageSetDrawingTransparency(Image img, double percentage) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingTransparency"); 
        img.setDrawingTranparency(percentage);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingTransparency"); 
    }
    
    public final void ImageSetDrawingColor(Image img, String color) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingColor"); 
        img.setColor(color);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingColor"); 
    }
    
    public final int ImageGetWidth(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageGetWidth"); 
        int width = img.getWidth();
    	RequestMonitorEventProcessor.onFunctionEnd("ImageGetWidth"); 
        return width;
    }
    
    public final int ImageGetHeight(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageGetHeight"); 
        int height = img.getHeight();
    	RequestMonitorEventProcessor.onFunctionEnd("ImageGetHeight"); 
        return height;
    }
    
    public final void ImageXORDrawingMode(Image img, String color) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageXORDrawingMode"); 
        img.setXorMode(color);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageXORDrawingMode"); 
    }

    public final void ImageSetAntiAliasing(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing"); 
        // The one-argument form passes "on".
        img.setAntiAliasing("on");
    	RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing"); 
    }
    
    public final void ImageSetAntiAliasing(Image img, String value) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing"); 
        img.setAntiAliasing(value);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing"); 
    }
    
    public final void ImageTranslateDrawingAxis(Image img, int x, int y) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageTranslateDrawingAxis"); 
        img.translateAxis(x,y);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageTranslateDrawingAxis"); 
    }
    

    public final void ImageRotateDrawingAxis(Image img, double angle) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis"); 
        img.rotateAxis(angle);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis"); 
    }
    
    public final void ImageRotateDrawingAxis(Image img, int x, int y, double angle) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis"); 
        img.rotateAxis(x, y, angle);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis"); 
    }



    public final void ImageShearDrawingAxis(Image img, double shx, double shy) {

        RequestMonitorEventProcessor.onFunctionStart("ImageShearDrawingAxis");
        img.shearAxis(shx, shy);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShearDrawingAxis");
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Image Operational Functions
    //
    ///////////////////////////////////////////////////////////////////////////////////
    public final void ImageShear(Image img, double shear) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        // The direction and interpolation are passed as null in this form.
        img.shear((float) shear, null, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final void ImageShear(Image img, double shear, String direction) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float) shear, direction, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final void ImageShear(Image img, double shear, String direction, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float) shear, direction, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final Image ImageCopy(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
        Image newImage = img.copyArea(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
        return newImage;
    }

    public final Image ImageCopy(Image img, int x, int y, int width, int height, int destX, int destY) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
        Image newImage = img.copyArea(x, y, width, height, destX, destY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
        return newImage;
    }

    public final Image ImageRead(String path) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRead");
        Image img = new Image(path, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRead");
        return img;
    }

    public final void ImageOverlay(Image img1, Image img2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        // The defaults are rule "SRC_OVER" and alpha "1.0f", passed as strings.
        img1.overlay(img2, "SRC_OVER", "1.0f");
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageOverlay(Image img1, Image img2, String rule) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        img1.overlay(img2, rule, "1.0f");
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageOverlay(Image img1, Image img2, String rule, String alpha) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        img1.overlay(img2, rule, alpha);
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageCrop(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCrop");
        img.crop(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCrop");
    }

    public final void ImageSetBackgroundColor(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetBackgroundColor");
        img.setBackground(color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetBackgroundColor");
    }

    public final Image ImageMakeColorTransparent(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageMakeColorTransparent");
        // The color argument is split on commas, so a comma list makes each listed color
        // transparent.
        Image newImage = img.makeColorTransparent(ListToArray(color));
        RequestMonitorEventProcessor.onFunctionEnd("ImageMakeColorTransparent");
        return newImage;
    }

    public final Image ImageMakeTranslucent(Image img, double percentage) {
        // The event name here is spelled "ImageMakeTransLucent", not the function's own spelling.
        RequestMonitorEventProcessor.onFunctionStart("ImageMakeTransLucent");
        Image newImage = img.makeTranslucent(percentage);
        RequestMonitorEventProcessor.onFunctionEnd("ImageMakeTransLucent");
        return newImage;
    }

    public final void ImageNegative(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNegative");
        img.invert();
        RequestMonitorEventProcessor.onFunctionEnd("ImageNegative");
    }

    public final void ImagePaste(Image img1, Image img2, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImagePaste");
        img1.paste(img2, x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImagePaste");
    }

    public final Struct ImageDrawText(Image img, String str, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
        Struct st = img.drawString(str, x, y, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
        return st;

    }

    public final Struct ImageDrawText(Image img, String str, int x, int y, Struct attr) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");

        Struct st = img.drawString(str, x, y, attr);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
        return st;

    }

    public Struct ImageGetExifMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetExifMetaData");
        Struct exifdata = img.getExifMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetExifMetaData");
        return exifdata;
    }

    public Struct ImageGetMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetMetadata");
        Struct imgdata = img.getImageMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetMetadata");
        return imgdata;
    }

    public Struct ImageGetIptcMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIptcMetaData");
        Struct iptcdata = img.getIptcMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIptcMetaData");
        return iptcdata;
    }

    public String ImageGetEXIFTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetEXIFTag");
        String exifTag = img.getExifTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetEXIFTag");
        return exifTag;
    }

    public String ImageGetIPTCTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIPTCTag");
        String iptcTag = img.getIptcTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIPTCTag");
        return iptcTag;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Image Addshape Functions
    //
    ///////////////////////////////////////////////////////////////////////////////////	
    public final void ImageDrawRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
        img.drawRect(x, y, width, height, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
    }

    public final void ImageDrawRect(Image img, int x, int y, int width, int height, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
        img.drawRect(x, y, width, height, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
    }

    public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
        img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
    }

    public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
        img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords) {
        ImageDrawLines(img, xcoords, ycoords, false, false);
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon) {
        ImageDrawLines(img, xcoords, ycoords, isPolygon, false);
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon, boolean isFilled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawLines");
        int[] x = new int[xcoords.size()];
        int[] y = new int[ycoords.size()];

        // The two coordinate arrays must have the same length, otherwise IllegalArgumentException
        // is thrown after the start event. Each entry is converted with Cast._int, so numeric
        // strings are accepted.
        if (x.length != y.length)
            throw new IllegalArgumentException();

        for (int i = 0; i < x.length; i++) {
            x[i] = Cast._int(xcoords.get(i));
            y[i] = Cast._int(ycoords.get(i));
        }
        img.drawLines(x, y, isPolygon, isFilled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLines");
    }

    public final void ImageAddBorder(Image img, int thickness) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        // Without a color the border type is "zero" with a null color; giving a color switches the
        // type to "constant".
        img.addBorder(thickness, "zero", null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageAddBorder(Image img, int thickness, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        img.addBorder(thickness, "constant", color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageAddBorder(Image img, int thickness, String color, String type) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        img.addBorder(thickness, type, color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        // Defaults are raised false and filled false.
        img.draw3DRect(x, y, width, height, false, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height, boolean raised) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, raised, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height, boolean raised, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, raised, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawOval(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
        img.drawOval(x, y, width, height, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
    }

    public final void ImageDrawOval(Image img, int x, int y, int width, int height, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
        img.drawOval(x, y, width, height, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
    }

    public final void ImageDrawArc(Image img, int x, int y, int width, int height, int startAngle, int arcAngle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
        img.drawArc(x, y, width, height, startAngle, arcAngle, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
    }

    public final void ImageDrawArc(Image img, int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
        img.drawArc(x, y, width, height, startAngle, arcAngle, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
    }

    public final void ImageDrawPoint(Image img, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawPoint");
        img.drawPoint(x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawPoint");
    }

    public final void ImageDrawLine(Image img, int x1, int y1, int x2, int y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawLine");
        img.drawLine(x1, y1, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLine");
    }

    public final void ImageSetDrawingStroke(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
        img.setDrawingStroke(null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");
    }

    public final void ImageSetDrawingStroke(Image img, Struct attr) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
        img.setDrawingStroke(attr);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");
    }

    public final void ImageDrawQuadraticCurve(Image img, double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawQuadraticCurve");
        img.drawQuadraticCurve(x1, y1, ctrlx, ctrly, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawQuadraticCurve");
    }

    public final void ImageDrawCubicCurve(Image img, double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawCubicCurve");
        img.drawCubicCurve(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawCubicCurve");
    }

    public final void ImageGrayscale(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGrayScale");
        img.grayscale();
        RequestMonitorEventProcessor.onFunctionEnd("ImageGrayScale");
    }

    public final void ImageRotate(Image img, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        // Rotation is about the center found by integer division, so a 101-pixel width gives x 50.
        img.rotate(img.getWidth() / 2, img.getHeight() / 2, (float) angle, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double angle, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate(img.getWidth() / 2, img.getHeight() / 2, (float) angle, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double x, double y, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate((float) x, (float) y, (float) angle, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double x, double y, double angle, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate((float) x, (float) y, (float) angle, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageTranslate(Image img, int xTrans, int yTrans) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
        img.translate(xTrans, yTrans, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
    }

    public final void ImageTranslate(Image img, int xTrans, int yTrans, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
        img.translate(xTrans, yTrans, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        // Without an interpolation argument Image.HIGHESTQUALITY is used; ImageResize below has
        // the same default.
        img.scaleToFit(fitWidth, fitHeight, Image.HIGHESTQUALITY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        img.scaleToFit(fitWidth, fitHeight, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        img.scaleToFit(fitWidth, fitHeight, interpolation, blurFactor);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageResize(Image img, String width, String height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, Image.HIGHESTQUALITY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageResize(Image img, String width, String height, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageResize(Image img, String width, String height, String interpolation, double blurFactor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, interpolation, blurFactor);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageFlip(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
        // The default transpose is "VERTICAL".
        img.flip("VERTICAL");
        RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
    }

    public final void ImageFlip(Image img, String transpose) {
        RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
        img.flip(transpose);
        RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
    }

    public final void ImageBlur(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        // The default blur radius is 3.
        img.blur(3);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageBlur(Image img, int blurRadius) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        img.blur(blurRadius);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageSharpen(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        // The default gain is 1.0.
        img.sharpen(1.0f);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final void ImageSharpen(Image img, double gain) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        img.sharpen((float) gain);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final Image ImageCreateCaptcha(int height, int width, String text) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        // Note the order: height comes before width. The defaults are difficulty "low", no font
        // list and font size 24.
        Image img = ImageHelper.createCaptcha(height, width, text, "low", null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, fonts, fontSize);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }




    /**
     * Wraps an IOException from reading a spreadsheet file; name keeps the file name.
     */
    public static class SpreadSheetReadException extends ApplicationException {

        private static final long serialVersionUID = 1L;

        public String name;

        SpreadSheetReadException(String name, Throwable ex) {
            super(ex);
            this.name = name;
        }

    }

    /*SERIALIZING JSON*/
    public final String SerializeJSON(Object o) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat,
            boolean secure) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat,
            boolean secure, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure,
                useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    /*DESERIALIZING JSON*/
    public final Object DeserializeJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        // strictTypes defaults to true here; the three-argument form also passes the
        // useCustomSerializer flag.
        Object o = JSONUtils.deserializeJSON(s, true);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final Object DeserializeJSON(Object s, boolean strictTypes) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(s, strictTypes);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public Object DeserializeJSON(String stringToBeDeserialized,
            boolean strictTypes, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(stringToBeDeserialized,
                strictTypes, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final boolean IsJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("IsJSON");
        boolean isJson = JSONUtils.isJSON(s);
        RequestMonitorEventProcessor.onFunctionEnd("IsJSON");
        return isJson;
    }



    public final boolean IsPDFObject(Object obj) {
        return obj instanceof PDFDocWrapper;
    }

    public final boolean IsPDFFile(Object obj) {
        if (obj instanceof String) {
            // Only a String path is checked; it is resolved against the page with the true flag
            // and tested by PDFDocHandler. Any other type gives false.
            String fname = Utils.getFileFullPath((String) obj, pageContext,
                    true);
            return PDFDocHandler.readFile(fname);
        }
        return false;
    }

    public final boolean IsDDX(Object obj) {
        // Only a failed DDX validation, a PDFDocException, gives false; other exceptions
        // propagate. Non-string values give false.
        boolean valid = false;
        if (obj instanceof String) {
            try {
                PDFDocOperation.validateDDX((String) obj, pageContext);
                valid = true;
            } catch (PDFDocException pex) {
                valid = false;
            }
        }
        return valid;
    }

    public final String getAssemblerFontSet() {
        return ServiceFactory.getDocumentService().getAssemblerFontSet()
                .toString();
    }

    public void Sleep(long duration) throws InterruptedException {
        RequestMonitorEventProcessor.onFunctionStart("Sleep");
        // The duration is in milliseconds. An interrupt propagates as InterruptedException.
        Thread.sleep(duration);
        RequestMonitorEventProcessor.onFunctionEnd("Sleep");
    }

    public final ExcelInfo SpreadSheetNew() {
        // The default is the binary "HSSF" workbook.
        return SpreadSheetNew(Boolean.valueOf(false));
    }

    private final ExcelInfo SpreadSheetNew(Boolean xmlformat) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        boolean isXSSF = (xmlformat).booleanValue();
        Excel excel = null;


        if (isXSSF) {
            excel = new Excel("XSSF");
        } else {
            excel = new Excel("HSSF");
        }

        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    public final ExcelInfo SpreadSheetNew(String sheetname, Object xmlformat) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        Excel excel = null;
        // A boolean-like value picks "XSSF" when true and "HSSF" when false. Otherwise only the
        // strings "XSSF" and "HSSF", in any case, are accepted; anything else throws
        // InvalidExcelFormatException.
        if (IsBoolean(xmlformat)) {
            boolean isXSSF = Cast._boolean(xmlformat);
            if (isXSSF) {
                excel = new Excel(sheetname, "XSSF");
            } else {
                excel = new Excel(sheetname, "HSSF");
            }
        } else if (xmlformat instanceof String) {
            if (((String) xmlformat).equalsIgnoreCase("XSSF")) {
                excel = new Excel(sheetname, "XSSF");
            } else if (((String) xmlformat).equalsIgnoreCase("HSSF")) {
                excel = new Excel(sheetname, "HSSF");
            } else {
                throw new Excel.InvalidExcelFormatException();
            }
        } else {
            throw new Excel.InvalidExcelFormatException();
        }
        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    public final ExcelInfo SpreadSheetNew(Object value) {
        // A boolean-like value selects the format. Otherwise the value is cast to String and used
        // as the sheet name of an "HSSF" workbook, so a non-string value throws
        // ClassCastException.
        if (CFPage.IsBoolean(value)) {
            return SpreadSheetNew(Boolean.valueOf(Cast._boolean(value)));
        } else {
            return SpreadSheetNew((String) value, Boolean.valueOf(false));
        }
    }

    public final ExcelInfo SpreadSheetRead(String filename, Object sheet) {
        int sheetnumber = 0;
        // The feature router must allow spreadsheet support first.
        FeatureRouter.getInstance().allowFeature(
                EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet",
                null);
        try {
            RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRead");
            InputStream inp = null;

            // Virtual files are opened through VFSFileFactory. The stream is closed in the finally
            // block as soon as the workbook is built, even when parsing fails.
            if (VFSFileFactory.checkIfVFile(filename))
                inp = VFSFileFactory.getInputStream(filename);
            else
                inp = new FileInputStream(filename);

            Excel excel;
            try {
                excel = new Excel(inp);
            } finally {
                inp.close();
            }
            // A numeric sheet is a 1-based position, so "2" becomes index 1. Other text is a sheet
            // name, and a name that is not found gives -1 and throws
            // ExcelInvalidSheetNameException.
            if (CFPage.IsNumeric(sheet)) {
                sheetnumber = Integer.parseInt((String) sheet);
                sheetnumber--;
            } else {
                sheetnumber = excel.getSheetIndex((String) sheet);
            }
            if (sheetnumber == -1) {
                throw new Excel.ExcelInvalidSheetNameException((String) sheet);
            }

            // The end event is sent before the sheet info is built, so it is reported even when
            // the sheet check below throws.
            RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRead");
            ExcelInfo info = excel.getExcelInfo(sheetnumber);
            if (info.getExcelSheetNumber() == -1) {
                throw new Excel.ExcelInvalidSheetException(info.getExcelSheetNumber());
            } else {
                return info;
            }

        } catch (IOException e) {
            // Index and argument errors from the workbook are reported as an invalid sheet number,
            // converted back to 1-based.
            throw new SpreadSheetReadException(filename, e);
        } catch (IndexOutOfBoundsException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        } catch (IllegalArgumentException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        }
    }

    public final ExcelInfo SpreadSheetRead(String filename) {
        return SpreadSheetRead(filename, "1");
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename) {
        SpreadSheetWrite(info, filename, (String) null, false);
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename,
                                       Object value) {
        // A boolean third argument is the overwrite flag with no password; anything else is taken
        // as the password and overwrite stays false.
        if (CFPage.IsBoolean(value)) {
            SpreadSheetWrite(info, filename, (String) null,
                    Cast._boolean(value));
        } else {
            SpreadSheetWrite(info, filename, (String) value, false);
        }
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename,
                                       String password, boolean overWrite) {
        // Autosize defaults to true.
        SpreadSheetWrite(info, filename, password, overWrite, Boolean.valueOf(true));
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename,
                                       String password, boolean overWrite, Object autosize) {
        FeatureRouter.getInstance().allowFeature(
                EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet",
                null);
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetWrite");
        File destFile = VFSFileFactory.getFileObject(filename);
        // An existing file is refused unless overwrite is true; the absolute path goes into
        // FileAlreadyExistsException.
        if (destFile.exists() && !overWrite) {
            throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
        }
        Excel.writeExcel(filename, info, password, false, autosize);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetWrite");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetRemoveSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRemoveSheet");
        Excel.removeSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRemoveSheet");
    }

    public final void SpreadSheetSetActiveSheet(ExcelInfo info, String sheet) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");
    }

    public final void SpreadSheetSetActiveSheetNumber(ExcelInfo info,
            int sheetnumber) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheetnumber);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");
    }

    public final boolean IsSpreadSheetObject(Object obj) {
        return obj instanceof ExcelInfo;
    }

    public final boolean IsSpreadSheetFile(String filename) {
        RequestMonitorEventProcessor.onFunctionStart("isSpreadSheetFile");
        boolean bSpreadSheet = false;
        // The stream is closed by try-with-resources. Any failure while parsing the file as a
        // workbook gives false. Unlike SpreadSheetRead, the name is opened with FileInputStream
        // directly, not through VFSFileFactory.
        try (InputStream inp = new FileInputStream(filename)) {
            new Excel(inp);
            bSpreadSheet =  true;
        } catch (Exception e) {
        }
        RequestMonitorEventProcessor.onFunctionEnd("isSpreadSheetFile");
        return bSpreadSheet;
    }

    public final void SpreadSheetAddInfo(ExcelInfo info, Struct s) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddInfo");
        Excel.addInfo(info, s);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddInfo");
    }

    public final void SpreadSheetAddAutofilter(ExcelInfo info,
            String autofilter) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddAutofilter");
        // The filter applies to the sheet named by the info's current sheet name.
        Excel.applyAutofilter(autofilter, info.getWorkbook().getSheet(
                info.getExcelSheetName()));
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddAutofilter");
    }

    public final void SpreadSheetAddPagebreaks(ExcelInfo info,
            String rowbreaks, String colbreaks) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddPagebreaks");
        Sheet sheet = info.getWorkbook().getSheet(info.getExcelSheetName());

        // Row breaks are applied before column breaks, both on the current sheet.
        Excel.applyRowbreaks(rowbreaks, sheet);

        Excel.applyColumnbreaks(colbreaks, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddPagebreaks");
    }

    public final Struct SpreadSheetInfo(ExcelInfo infoobj) {
        return Excel.info(infoobj);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row, int column, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        Excel.addRow(excelvar, value, row, column, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row, int column) {
        // The defaults are insert true and a null datatype; the one-argument form uses row -1 and
        // column 0.
        SpreadSheetAddRow(excelvar, value, row, column, true);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row, int column, boolean insert) {
        SpreadSheetAddRow(excelvar, value, row, column, insert, null);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        // Wraps the five-argument call in its own start and end events, so the inner call's events
        // are nested inside these.
        SpreadSheetAddRow(excelvar, value, row, 0, true);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value) {
        SpreadSheetAddRow(excelvar, value, -1);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object o,
            boolean insert) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");
        SpreadSheetAddRows(excelvar, o,-1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q) {
        SpreadSheetAddRows(excelvar, q, -1, 0, true);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q,
            int startrow, int startcolumn, boolean insert) {
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, insert, null);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q,
            int startrow, int startcolumn, boolean insert, Object datatypes) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");
        String[] ds = null;
        Array d = null;

        // Datatypes, when given, must be a runtime Array; any other value throws
        // ExcelInvalidDatatypeTypeException.
        if (null != datatypes) {
            if (datatypes instanceof Array) {
                d = (Array) datatypes;
            } else {
                throw new Excel.ExcelInvalidDatatypeTypeException();
            }
        }


        // Query data: the datatype array is copied into a String array sized to the row count, and
        // the whole query goes to Excel.addRows.
        if (q instanceof QueryTable) {
            if (d != null) {
                ds = (String[]) d.toArray(new String[((QueryTable) q).getRowCount()]);
            }
            Excel
                    .addRows(excelvar, (QueryTable) q, startrow, startcolumn,
                            insert, ds);
        } else if (q instanceof Array) {
            Array a = (Array) q;
            Object first = a.firstElement();
            // An array whose first element is an array is read as rows; otherwise the array is a
            // single row. Values that are neither a query nor an Array add nothing.
            if (first instanceof Array) {
                int start = startrow;
                Iterator iter = a.iterator();
                // without datatypes the rows are added with no datatype per row
                Iterator dtiter = d != null ? d.iterator() : null;
                while (iter.hasNext()) {
                    // Datatype rows are consumed in step with data rows. Running out of datatype
                    // rows, or a row whose length differs from its datatype row, throws
                    // ExcelInvalidDatatypeTypeException.
                    if (dtiter != null && !dtiter.hasNext()) {
                        throw new Excel.ExcelInvalidDatatypeTypeException();
                    }

                    Object o = iter.next();
                    Object dto = dtiter != null ? dtiter.next() : null;
                    if (o instanceof Array) {
                        Array oArr = (Array) o;
                        // Each cell value is converted with Cast._String, so numbers and dates are
                        // written from their string form.
                        String s[] = (String[]) oArr.stream().map(v -> Cast._String(v)).toArray(String[]::new);
                        String dts[] = null;
                        if (dtiter != null) {
                            Array dtArr = (Array) dto;
                            dts = (String[]) dtArr.toArray(new String[dtArr.size()]);
                            if (s.length != dts.length) {
                                throw new Excel.ExcelInvalidDatatypeTypeException();
                            }
                        }
                        Excel
                                .addRows(excelvar, s, start, startcolumn,
                                        insert, dts);
                        // The start row moves by the row's value count, not by one: a 3-value row
                        // at start 5 makes the next call use 8; with no start row (-1) rows append.
                        start += start > 0 ? s.length : 0;
                    }
                }

            } else {
                if (d != null) {
                    // For a single flat row the datatypes are copied into an array sized to the
                    // row, and the values are converted to strings cell by cell.
                    ds = (String[]) d.toArray(new String[a.size()]);
                }
                String s[] = (String[]) a.stream().map(v -> Cast._String(v)).toArray(String[]::new);
                Excel.addRows(excelvar, s, startrow, startcolumn, insert, ds);
            }
        }
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q,
            int startrow, int startcolumn) {
        this.SpreadSheetAddRows(excelvar, q, startrow, startcolumn, true);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s,
            int startrow, int startcol, boolean insert) {
        // The datatype defaults to null; the two-argument form uses Excel.addColumn's own
        // placement.
        SpreadSheetAddColumn(excelvar, s, startrow, startcol, insert, null);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s,
            int startrow, int startcol, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, startrow, startcol, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s) {
        SpreadSheetAddColumn(excelvar, s, (String) null);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s,
            String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from,
            int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
        Excel.shiftRows(excelvar, from, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
    }

    public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
        // The default shift is one unit; SpreadSheetShiftColumns uses the same default.
        Excel.shiftRows(excelvar, from, 1);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
    }

    public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from, int to,
            int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
        Excel.shiftRows(excelvar, from, to, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
    }

    public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int start) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
        Excel.shiftColumns(excelvar, start, 1);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
    }

    public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int start,
            int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
        Excel.shiftColumns(excelvar, start, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
    }

    public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int start,
            int end, int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
        Excel.shiftColumns(excelvar, start, end, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
    }

    public final void SpreadSheetAddSplitPane(ExcelInfo info, int col, int row,
            int leftcol, int toprow) {
        // The default pane position is "upper_left".
        SpreadSheetAddSplitPane(info, col, row, leftcol, toprow, "upper_left");
    }

    public final void SpreadSheetAddSplitPane(ExcelInfo info, int col, int row,
            int leftcol, int toprow, String position) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddSplitPane");
        Excel.addSplitPane(info, col, row, leftcol, toprow, position);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddSplitPane");
    }

	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar, int xpos, int ypos, int leftcol, int top){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
        Excel.addFreezePane(excelvar, xpos, ypos, leftcol, top);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}
	
	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar, int xpos, int ypos) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		// The split position doubles as the leftmost column and top row shown.
		Excel.addFreezePane(excelvar, xpos, ypos, xpos, ypos);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}
	
	public final void SpreadSheetFormatRow(ExcelInfo excelvar, Struct format, int row){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatRow");
        Excel.formatRow(excelvar, format, row);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatRow");
	}
	
	public final void SpreadSheetFormatRows(ExcelInfo excelvar, Struct format, String range){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatRows");
        Excel.formatRows(excelvar, format, range);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatRows");
	}
	
	public final void SpreadSheetFormatColumn(ExcelInfo excelvar, Struct format, int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatColumn");
        Excel.formatColumn(excelvar, format, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatColumn");
	}
	
	public final void SpreadSheetFormatColumns(ExcelInfo excelvar, Struct format, String columns){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatColumns");
        Excel.formatColumns(excelvar, format, columns);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatColumns");
	}
	
	public final void SpreadSheetFormatCell(ExcelInfo excelvar, Struct format, int row, int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatCell");
        Excel.formatCell(excelvar, format, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatCell");
	}
	
	public final void SpreadSheetFormatCellRange(ExcelInfo excelvar, Struct format, int startrow, int startcolumn, int endrow, int endcolumn){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatCellRange");
        Excel.formatCellRange(excelvar, format, startrow, startcolumn, endrow, endcolumn);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatCellRange");
	}
	
	public final String SpreadSheetGetCellValue(ExcelInfo excelvar, int row, int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
        String value = Excel.getCellValue(excelvar, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return value;
	}
	
        /** sets cell value 
	 */
	public final void SpreadSheetSetCellValue(ExcelInfo excelvar, String value, int row, int column)
	{
	    // The datatype defaults to null, leaving the choice to Excel.setCellValue.
	    SpreadSheetSetCellValue(excelvar, value, row, column, null);
	}
	
	/** Setvalue with datatype
	 * @param value raw value to cell
	 * @param datatype datatype to write as
	 * @see coldfusion.excel.Excel#setCellValue(coldfusion.excel.ExcelInfo, String, int, int, String)
	 */
	public final void SpreadSheetSetCellValue(ExcelInfo excelvar, String value, int row, int column, String datatype)
	{
                RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellValue");
	    Excel.setCellValue(excelvar, value, row, column , datatype);
                RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellValue");
	}
	
	public final Struct SpreadSheetGetCellComment(ExcelInfo excelvar, int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellComment");
		Struct comment = Excel.getCellComment(excelvar, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellComment");
		return comment;
	}

	
	public final ArrayList<Struct> SpreadSheetGetCellComment(ExcelInfo excelvar) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellComment");
		ArrayList<Struct> comments = Excel.getCellComment(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellComment");
		return comments;
	}

	public final void SpreadSheetSetCellComment(ExcelInfo excelvar,Struct comment,int row, int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellComment");
		Excel excel = new Excel();
                excel.setCellComment(excelvar,comment,row,column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellComment");
	       }
	
	public final String SpreadSheetGetCellFormula(ExcelInfo excelvar, int row, int column) {

            RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellFormula");
            Excel excel = new Excel();
            String formula = excel.getCellFormula(excelvar, row, column);
            RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellFormula");
            return formula;
    }
	
	@SuppressWarnings("unchecked")
	public final ArrayList<Struct> SpreadSheetGetCellFormula(ExcelInfo excelvar) {

		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellFormula");
		Excel excel = new Excel();
		ArrayList<Struct> formulas = excel.getCellFormula(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellFormula");
		return formulas;
	}

	
	public final void SpreadSheetSetCellFormula(ExcelInfo excelvar, String formula, int row, int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellFormula");
		Excel excel = new Excel();
                excel.setCellFormula(excelvar, formula, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellFormula");
	}
	
	public final void SpreadSheetDeleteRow(ExcelInfo excelvar, int rownum){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteRow");
		Excel excel = new Excel();
                excel.deleteRow(excelvar, rownum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteRow");
	}
	
	public final void SpreadSheetDeleteRows( ExcelInfo excelvar, String range  ){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteRows");
		Excel excel = new Excel();  
		excel.deleteRows(excelvar, range);		
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteRows");
	}
	
	public final void SpreadSheetDeleteColumn(ExcelInfo excelvar, int colnum){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteColumn");
		Excel excel = new Excel();
		excel.deleteColumn(excelvar, colnum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteColumn");
	}
	
	public final void SpreadSheetDeleteColumns(ExcelInfo excelvar, String range){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteColumns");
		Excel excel = new Excel();
		excel.deleteColumns(excelvar, range);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteColumns");
	}
	public final void SpreadSheetMergeCells(ExcelInfo excelvar, int startrow, int endrow, int startcol, int endcol){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetMergeCells");
		Excel excel = new Excel();
                excel.mergeCells(excelvar, startrow, endrow, startcol, endcol);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetMergeCells");
	}
	
	public final void SpreadSheetSetHeader(ExcelInfo excelvar, String leftHeader, String centerHeader, String rightHeader){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetHeader");
		Excel.setHeader(excelvar, leftHeader, centerHeader, rightHeader);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetHeader");
	}
	
	public final void SpreadSheetSetFooter(ExcelInfo excelvar, String leftFooter, String centerFooter, String rightFooter){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetFooter");
		Excel.setFooter(excelvar, leftFooter, centerFooter, rightFooter );
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetFooter");
	}
	
	
	public final void SpreadSheetAddImage(ExcelInfo excelvar, String imageFilePath, String anchor)
	{
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddImage");
		Excel.addImage(excelvar, imageFilePath, anchor);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddImage");
	}
        public final void SpreadSheetAddImage(ExcelInfo excelvar, byte[] imageData, String type, String anchor)
	{
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddImage");
		Excel.addImage(excelvar, imageData, type, anchor);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddImage");
	}

	public final void SpreadSheetSetColumnWidth(ExcelInfo excelvar, int column, int value)
	{  
	        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetColumnWidth");
                // The column is recorded through addIgnoreColumnsForAutoResize before its width is
                // set.
                excelvar.addIgnoreColumnsForAutoResize(column);
		Excel.setColumnWidth(excelvar, column, value);
			RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetColumnWidth");	
	}
	
	public final void SpreadSheetSetRowHeight(ExcelInfo excelvar,int row,int height)
	{	
	   RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetRowHeight");
	   Excel.setRowHeight(excelvar,row, height);
	   RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetRowHeight");      
	}
	
	public final byte[] SpreadSheetReadBinary(ExcelInfo excelvar){
			return Excel.readBinary(excelvar);			
	}

	public final String AjaxLink(String url)	{
            // Without an enclosing container the URL is returned unchanged. Inside one it becomes
            // a javascript: call to ColdFusion.navigate with the URL and the container id, each
            // passed through HtmlAssembler.singleQuote.
            HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
            String containerId = htmlAssembler.getContainerId();
            if (containerId == null)
            {
               return url;
            }
            
            StringBuffer linkbuffer = new StringBuffer();
            linkbuffer.append("javascript:").
                    append("ColdFusion.navigate(").
                    append(HtmlAssembler.singleQuote(url)).
                    append(',').append(" ").
                    append(HtmlAssembler.singleQuote(containerId)).
                    append(");");
         
            return linkbuffer.toString();
	}
	
	public final void AjaxOnLoad(String functionName)
    {
    	HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
    	// The script block is opened, the onload handler registered and the block closed before
    	// the head content is written to the page output.
    	htmlAssembler.openScriptTag();
    	htmlAssembler.setEventOnLoad(functionName, true);
        htmlAssembler.closeScriptTag();
        htmlAssembler.writeHead(pageContext.getOut());
    }
	
	public final void VerifyClient() {
		AjaxUtils.verifyClient();
	}
	
	/**
	 * converts values from .NET layer to Coldfusion datatypes
	 */
	public static Object DotNetToCFType(Object obj)
	{
		//Java Proxy
		if (obj instanceof coldfusion.runtime.java.JavaProxy)
		{
			// A Java proxy is unwrapped first. Values that the .NET service does not recognise are
			// returned unchanged.
			obj = ((JavaProxy)obj).getObject();
		}

		if (!ServiceFactory.getDotNetService().isDotNetObject(obj))
		{
				return obj;
		}
		else
		{
			ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
			try {
				// The translation runs with the object's own class loader as the context loader,
				// and the finally block restores the previous loader even when the translation
				// throws.
				Thread.currentThread().setContextClassLoader(obj.getClass().getClassLoader()); 
				return CFDotNetTranslator.dotnetToCF(obj);
			} finally {
				Thread.currentThread().setContextClassLoader(oldLoader);
			}
		}
	}
	
	public final byte[] ObjectSave(Object instance, String filePath)
	{
		// The path is verified and resolved against the page before writing. The one-argument form
		// passes a null path and only returns the bytes.
		FileUtils.verifyFile(filePath);
		String path = Utils.getFileFullPath(filePath, pageContext, true);
		return FileUtils.writeObjectToFile(path, instance);
	}
	
	public final byte[] ObjectSave(Object instance)
	{
		return FileUtils.writeObjectToFile(null, instance);
	}
    
	/**
	 * Load persisted object
	 * @throws IOException
	 */
	public final Object ObjectLoad(Object obj) throws IOException {
		// FileUtils.loadInstance receives the value and the page context; how the value is read is
		// decided there.
		return FileUtils.loadInstance(obj, pageContext);
	}
	
	public final Object EntityNew(String entityName)
	{
		return ORMUtils.entityNew(entityName);
	}
	
	public final Object EntityNew(String entityName, Map properties)
	{
		return ORMUtils.entityNew(entityName, properties);
	}
	
	public final Object EntityNew(String entityName, Map properties, boolean ignoreExtras)
	{
		return ORMUtils.entityNew(entityName, properties, ignoreExtras);
	}
	public final Object EntityLoadByPK(String componentName, Object id)
	{
		return ORMUtils.entityLoadByPK(componentName, id);
	}
	
	public final List EntityLoad(String componentName)
	{
		return ORMUtils.entityLoad(componentName);
	}
	
    public final List EntityLoad(String componentName, Object idOrnameVsValue)
    {
    	return ORMUtils.entityLoad(componentName, idOrnameVsValue);
    }
    
    public final Object EntityLoad(String componentName, Object idOrnameVsValue, Object orderByOrUniqueOrOptions)
    {
    	return ORMUtils.entityLoad(componentName, idOrnameVsValue, orderByOrUniqueOrOptions);
    }
    
	public final List EntityLoad(String componentName, Map nameVsValue, String orderBy, Map options)
	{
		return ORMUtils.entityLoad(componentName, nameVsValue, orderBy, options);
	}
	
	public final List EntityLoadByExample(Object obj)
	{
		return ORMUtils.entityLoadByExample(obj);
	}
	public final Object EntityLoadByExample(Object obj, boolean unique)
	{
		return ORMUtils.entityLoadByExample(obj, unique);
	}
	
	public final Object EntityLoadByExample(Object obj, boolean unique, String matchCriteria)
	{
		return ORMUtils.entityLoadByExample(obj, unique, matchCriteria);
	}
	
	public final void EntityReload(Object obj)
	{		
        ORMUtils.entityReload(obj);
	}
	
	public final void EntitySave(Object obj)
	{
		// Passes false for insert.
		ORMUtils.entitySave(obj, false);
	}
	
	public final void EntitySave(Object obj, boolean insert)
	{
		ORMUtils.entitySave(obj, insert);
	}
	
	public final void EntityDelete(Object obj)
	{
		ORMUtils.entityDelete(obj);
	}
	
	public final Object EntityMerge(Object obj)
	{
		return ORMUtils.entityMerge(obj);
	}
	
	public final QueryTable EntityToQuery(Object obj)
	{
		return ORMUtils.entityToQuery(obj);
	}
	public final QueryTable EntityToQuery(Object obj, String entityName)
	{
		return ORMUtils.entityToQuery(obj, entityName);
	}

	public final boolean ObjectEquals(Object obj1, Object obj2)
	{
                // Values that implement CFComparable compare deeply with a fresh IdentityHashMap
                // for each call. Everything else uses equals.
                if (obj1 instanceof CFComparable) {
                    return ((CFComparable) obj1).objectEquals(obj2, new IdentityHashMap<>());
                }
		return obj1.equals(obj2);
	}
	
	public final Object QueryExecute(String sql) 
	{
        // The result is the query, or the result struct of a statement without one.
        return QueryUtils.executeQuery(sql);	
	}
	
	public final Object QueryExecute(String sql, Object queryParams)
	{
		// The params are passed through unchanged, whether a struct or an array.
		return QueryUtils.executeQuery(sql, queryParams);
	}
	public final Object QueryExecute(String sql, Object queryParams, Map queryOptions)
	{
		return QueryUtils.executeQuery(sql, queryParams, queryOptions);
	}
	
	public final Object ORMExecuteQuery(String hql){
		return ORMUtils.executeQuery(hql);
	}
       
    /**
     * The second argument goes to ORMUtils.executeQuery unchanged, which decides whether it holds
     * parameters or a unique flag.
     */
    public final Object ORMExecuteQuery(String hql, Object paramsOrUnique){
		return ORMUtils.executeQuery(hql, paramsOrUnique);
	}
    
    public final Object ORMExecuteQuery(String hql, Object paramsOrUnique, Object uniqueOrQueryOptions){
		return ORMUtils.executeQuery(hql, paramsOrUnique, uniqueOrQueryOptions);
	}
    
	@SuppressWarnings("rawtypes")
	public final Object ORMExecuteQuery(String hql, Object params, boolean unique, Map queryOptions){
		return ORMUtils.executeQuery(hql, params,  unique, queryOptions);
	}
	
	
	public final void ORMEvictEntity(String componentName){
		ORMUtils.evictEntity(componentName);
	}
    
    public final void ORMEvictEntity(String componentName, Object id){
		ORMUtils.evictEntity(componentName, id);
	}
    
    public final void ORMEvictCollection(String componentName, String relationName){
		ORMUtils.evictCollection(componentName, relationName);
	}
	
    public final void ORMEvictCollection(String componentName, String relationName, Object id){
		ORMUtils.evictCollection(componentName, relationName, id);
	}
    
    public final void ORMEvictQueries(){
		ORMUtils.evictQueries();
	}
    
    public final void ORMEvictQueries(String cacheName){
		ORMUtils.evictQueries(cacheName);
	}
    
    public final void ORMEvictQueries( String cacheName, String datasource ){
		ORMUtils.evictQueries(cacheName, datasource);
	}

    public final Object ORMGetSession(){
		return ORMUtils.getSession();
	}
    
    public final Object ORMGetSession(String datasource){
		return ORMUtils.getSession(datasource);
	}
    
    public final void ORMCloseSession(){
		ORMUtils.closeSession();
	}
    
    public final void ORMCloseAllSessions(){
        ORMUtils.closeAllSessions();
	}

    public final void ORMCloseSession(String datasource){
		ORMUtils.closeSession(datasource);
	}
    
    public final void ORMFlush(){
        ORMUtils.flushSession();
	}
    
    public final void ORMFlushAll(){
        ORMUtils.flushAllSessions();
	}
    
    public final void ORMFlush(String datasource){
        ORMUtils.flushSession(datasource);
	}
    
	public final void ORMClearSession() {
		ORMUtils.clearSession();
	}
	public final void ORMClearSession(String datasource) {
		ORMUtils.clearSession(datasource);
	}
    
    public final Object ORMGetSessionFactory(){
		return ORMUtils.getSessionFactory();
	}
    
    public final Object ORMGetSessionFactory(String datasource) {
		return ORMUtils.getSessionFactory(datasource);
	}
    
    public final void ORMReload(){
		ORMUtils.reloadORM(); 
	}
    
    public final void ORMIndex(){
		ORMUtils.ORMIndex();
	}
	
    public final void ORMIndex(Object entityNameOrInstance){
		ORMUtils.ORMIndex(entityNameOrInstance);
	}
    
    public final void ORMIndexPurge(){
		ORMUtils.ORMIndexPurge();	
	}
    
    public final void ORMIndexPurge(String entityName){
		ORMUtils.ORMIndexPurge(entityName);		
	}
    
    public final Object ORMSearch(String query, String entityName){
		return ORMUtils.ORMSearch(query, entityName);
	}
	
    public final Object ORMSearch(String query, String entityName, Object fieldNames){
		return ORMUtils.ORMSearch(query, entityName, fieldNames);
	}
    
    public final Object ORMSearch(String query, String entityName, Object fieldNames, Map options){
		return ORMUtils.ORMSearch(query, entityName, fieldNames, options);
	}
	
    @SuppressWarnings("rawtypes")
	public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected){
    	return ORMUtils.ORMSearchOffline(query, entityName, fieldTobeSelected);
	}
    
    public final Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames){
		return ORMUtils.ORMSearchOffline(query, entityName, fieldTobeSelected, fieldNames);
    }
    
    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames, Map options){
      return ORMUtils.ORMSearchOffline( query, entityName, fieldTobeSelected, fieldNames, options);
	}
    
	/**
	 * This method sends a message to a client.
	 *
	 * @param message
	 */
	public void WSSendMessage(Object message) {
         RequestMonitorEventProcessor.onFunctionStart("WSSendMessage");
         // The message goes to the WebSocket client id of the current request.
         WebSocketUtil.sendMessage(FusionContext.getCurrent().getWsClientId(), message);
		 RequestMonitorEventProcessor.onFunctionEnd("WSSendMessage");
	}

	/**
	 * This method posts a Message to a channel identified by the channel name
	 * 
	 * @param channel
	 * @param message
	 */
	public void WSPublish(String channel, Object message) {
		RequestMonitorEventProcessor.onFunctionStart("WSPublish");
		WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message);
		RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
	}


    public void WSPublish(String channel, Object message, Object clusteredOrFilteredCriteria)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        // A Struct third argument is a filter, sent with no clustered flag. Anything else is
        // converted with Cast._boolean to the clustered flag, with a null filter.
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
        // The one-argument form calls getClients and the two-argument form getAllClients with the
        // clustered flag.
        List list = WebSocketUtil.getClients(FusionContext.getCurrent().getApplicationName(), channel);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return list;
    }

    public List WSGetSubscribers(String channel, boolean clustered)
    {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        List list = WebSocketUtil.getAllClients(FusionContext.getCurrent().getApplicationName(), channel, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return list;
    }

    public static Throwable GetException(Object exceptionObject)
    {
        // Null and a proxy wrapping null give null. A Java proxy is unwrapped first, and the
        // object is then looked up in ExceptionCache with pop.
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

    public static Object prepareCondition(String condition)
    {
        // Compiles the condition once. evaluateCondition takes the returned object and runs it
        // against a page, so a loop can avoid recompiling.
        return ExprClassLoader.compileStatement(condition);
    }

    public final boolean evaluateCondition(Object value)
    {
        // The argument must be an object returned by prepareCondition, since it is cast to
        // EvaluateFunction. It is evaluated against this page and converted to boolean.
        return Cast._boolean((Object)((EvaluateFunction)value).evaluate(this, null));
    }

    public final Object GetFunctionCalledName()
    {
        // The empty string is returned when no called name is recorded.
        String calledName = FusionContext.getCurrent().methodCalledName;
        return calledName != null ? calledName : "";
    }

    public final void CachePut(String id, Object value, Object timespan, Object idleTime, String region)
    {
        // The defaults filled in by the shorter forms are timespan "", idleTime "", region null
        // and haltOnError false.
        CachePut(id, value, timespan, idleTime, region, false);
    }

    public final void CachePut(String id, Object value, Object timespan, Object idleTime, String region, boolean haltOnError)
    {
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
        CachePut(id, value, timespan, "", null);
    }

    public final void CachePut(String id, Object value)
    {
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

        // A cached query has its result loaded and query metadata added before it is returned;
        // other values come back as stored.
        Object obj = CacheTagHelper.getFromCache(id, "OBJECT", "CACHEGET function", region, true);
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
            // A cached String is returned directly. Anything else is taken as a cached page whose
            // body is ungzipped and decoded with the response charset, or the runtime default. An
            // IOException there gives null.
            if(temp instanceof String)
            {
                return (String)temp;
            }
            try
            {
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
        // The default object type is "OBJECT" with a null region.
        return CacheGetMetadata(id, "OBJECT", null);
    }

    public final Map CacheGetMetadata(Object id, String objType, String region)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_METADATA);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetMetadata");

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
        // The defaults are a null filter and invokeFilter true.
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
        // The defaults are throwOnError false, region null and invokeFilter true.
        CacheRemove(value, false, null);
    }

    public final void CacheRemove(Object value, boolean throwOnError)
    {
        CacheRemove(value, throwOnError, null);
    }

    public final void CacheRemoveAll()
    {
        // Passes "OBJECT" as the region name.
        CacheRemoveAll("OBJECT");
    }

    public final void CacheRemoveAll(String region)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE_ALL);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemoveAll");
        CacheTagHelper.clearCache(region, "OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemoveAll");
    }

    public final void CacheRemove(Object value, boolean throwOnError, String region)
    {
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

        // When throwOnError is true an existing region throws CacheAlreadyExistsException. With
        // false, createCache is called even for a name that already exists.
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
        // The default region is "QUERY". When there is no data source service nothing is removed.
        RemoveCachedQuery(name, datasource, null);
    }

    public final void RemoveCachedQuery(String name, String datasource, Array vars)
    {
        RemoveCachedQuery(name, datasource, vars, "QUERY");
    }

    public final void RemoveCachedQuery(String name, String datasource, Array vars, String cacheRegion)
    {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.REMOVE_CACHED_QUERY);
        RequestMonitorEventProcessor.onFunctionStart("RemoveCachedQuery");
        DataSourceService dss = ServiceFactory.getDataSourceService();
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
        Map ret = new Struct();
        List cacheProp = CacheTagHelper.getCacheProperties(regionName);
        // The properties of the first cache in the list are returned; an empty list gives an empty
        // Struct.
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
        List prop = CacheTagHelper.getCacheProperties("OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return prop;
    }

    public final Object CacheGetSession(String cacheid)
    {
        // The default is iskey false.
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
        // The single-argument encoders pass false as the strict flag.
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
        // Passes false for throwOnError.
        return coldfusion.security.ESAPIUtils.canonicalize(userInput, restrictMultiple, restrictMixed, false);
    }
    public static String Canonicalize(String userInput, boolean restrictMultiple,boolean restrictMixed, boolean throwOnError){
        return coldfusion.security.ESAPIUtils.canonicalize(userInput,restrictMultiple,restrictMixed,throwOnError);
    }

    public static boolean IsSafeHTML(String input)
    {
        // A null policy file is passed, so the default policy applies.
        return coldfusion.security.ESAPIUtils.isSafeHTML(input, null);
    }
    public static boolean IsSafeHTML(String input, String policy_file){
        return coldfusion.security.ESAPIUtils.isSafeHTML(input,policy_file);
    }

    public static String GetSafeHTML(String input)
    {
        // The defaults are a null policy file and throwOnError false.
        return coldfusion.security.ESAPIUtils.getSafeHTML(input, null, false);
    }
    public static String GetSafeHTML(String input, String policy_file){
        return coldfusion.security.ESAPIUtils.getSafeHTML(input, policy_file, false);
    }
    public static String GetSafeHTML(String input, String policy_file, boolean throwOnError){
        return coldfusion.security.ESAPIUtils.getSafeHTML(input,policy_file,throwOnError);
    }


    public static class InvalidSortingCriteriaException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown by RestSetResponse when the status value does not convert to an int; statusCode keeps
     * that value.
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
    
    public final void TransactionCommit() {
        RequestMonitorEventProcessor.onFunctionStart("transactionCommit");
        // Each transaction function hands its action name and optional savepoint to
        // TransactionTag.callScriptMethod.
        TransactionTag.callScriptMethod("COMMIT", null);
        RequestMonitorEventProcessor.onFunctionEnd("transactionCommit");
    }
    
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
    
    public final void ThreadJoin() {
    	RequestMonitorEventProcessor.onFunctionStart("threadJoin");
        // A null name and a timeout of 0 are passed on.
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

    public final void ApplicationStop() {
        // Stops the application named by the current request's context.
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
        // The defaults are an empty key and forceNew false.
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
    
    public Object invoke(Object component, String methodname, Object args) throws Throwable {
        RequestMonitorEventProcessor.onFunctionStart("Invoke");
        Object object = null;
        Object result = null;
        boolean isUdf = false;
        // A null or empty component means a UDF looked up by name in the page. A string is a
        // component name resolved with the import list. Anything else is used as the target object
        // itself.
        if ((component == null) || ("".equals(component))) {
            object = pageContext.getAttribute(methodname);
            isUdf = true;
        } else if (component instanceof String) {
            object = ComponentProxyFactory.getProxy((String)component, pageContext, importList, null);
        } else {
            object = component;
        }
        // Null arguments become an empty array and a List becomes an array. A Map is passed as
        // named arguments. Any other argument type matches neither branch below and returns null
        // without invoking anything.
        if (args == null) {
            args = new Object[] {};
        } else if (args instanceof List) {
            args = ((List)args).toArray();
        }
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
        // The import list is set on the new proxy. The init method is the one named in the
        // metadata, otherwise INIT when the component defines it as a UDF. Properties are
        // initialised before init runs.
        Object object = ComponentProxyFactory.getProxy(s, pageContext, importList, null);
        TemplateProxy templateproxy = (TemplateProxy) object;
        // Set the importList
        templateproxy.setImportList(importList);
        // get the metadata
        Map attributes = (Map)templateproxy.getMetadata();
        // get provided init method
        String initmethod = ((String)attributes.get("initmethod"));
        Object retObj = null;
        if ((initmethod == null) && ((templateproxy.get("INIT") instanceof UDFMethod))) {
            initmethod = "INIT";
        }
        templateproxy.initProperties();

        // if init method is provided , invoke it
        // else invoke auto constructor when arguments are given.
        if (initmethod != null) {
            // With an init method, its non-null return value replaces the proxy as the result.
            // Without one, arguments go to the auto constructor, and no arguments means the bare
            // proxy is returned.
            if (args instanceof Map) {
                retObj = templateproxy.invoke(initmethod, (Map)args, pageContext);
            } else {
                retObj = templateproxy.invoke(initmethod, (Object[])args, pageContext);
            }
        } else if (args != null) {
            templateproxy.invokeAutoConstructor(args, pageContext);
        }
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
        // Returns the application's metadata struct, or a new empty Struct when there is no app
        // helper or it has none.
        RequestMonitorEventProcessor.onFunctionStart("GetApplicationMetaData");
        FusionContext fctx = FusionContext.getCurrent();
        coldfusion.runtime.AppHelper ahelper = fctx.getAppHelper();
        coldfusion.runtime.Struct appmeta = null;
        if(ahelper != null){
          appmeta = ahelper.getApplicationMetaData();
        }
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
        // The current thread's Java stack is converted to the CF form, so the result reflects the
        // call point of this built-in.
        List mystack = StackTraceUtils.java2cfStack(Thread.currentThread().getStackTrace());
        RequestMonitorEventProcessor.onFunctionEnd("CallStackGet");
        return mystack;
    }

    /**
     * Method will write call stack to the browser
     */
    public void CallStackDump() throws IOException {
        // The default target is "browser".
        CallStackDump("browser");
    }

    /**
     * Method will write call stack to the browser, the console or a file
     */
    public void CallStackDump(String output) throws IOException {
        RequestMonitorEventProcessor.onFunctionStart("CallStackDump");
        // Lines are joined with "\n". "browser" writes them in a pre block with output mode on,
        // "console" prints them to standard out, and any other text is taken as a file path and
        // appended to.
        String out = output.trim();
        String result = "";
        List mystack = StackTraceUtils.java2cfStringStack(Thread.currentThread().getStackTrace());
        for (int i = 0; i < mystack.size(); i++) {
            result = result.concat((String)mystack.get(i)).concat("\n");
        }
        if (out.equalsIgnoreCase("browser")) {
            JspWriter outWriter = pageContext.getOut();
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
            // FileAppend checks FILE_WRITE and verifies the path again before appending.
            FileAppend(out, result, null);
        }
        RequestMonitorEventProcessor.onFunctionEnd("CallStackDump");
    }

    public float GetCpuUsage() {
        // The permission is also checked in the one-argument form, so this path checks it twice.
        // The default sample lasts 1000 ms.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);
        return GetCpuUsage(1000);
    }
    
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
        // A snapshot of user, system and idle time is taken, the thread sleeps for the sample
        // time, and usage is computed against the snapshot. An interrupt only shortens the sleep.
        // The fraction is multiplied by 100 to give a percentage.
        CpuTimes previous = new CpuTimes(userMillis, systemMillis, idleMillis);
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
        Float cpu = cpuMonitor.cpuTimes().getCpuUsage(previous);
        RequestMonitorEventProcessor.onFunctionEnd("GetCpuUsage");
        return cpu * 100;
    }

    public static long GetSystemFreeMemory() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMFREEMEMORY);
        RequestMonitorEventProcessor.onFunctionStart("GetSystemFreeMemory");
        JavaSysMon monitor = new JavaSysMon();
        MemoryStats physical = monitor.physical();
        // A null reading means the platform is not supported; the value is physical free memory in
        // bytes.
        if (physical == null) {
            throw new PlatformNotSupportedException("GetSystemFreeMemory");
        }
        long mem = physical.getFreeBytes();
        RequestMonitorEventProcessor.onFunctionEnd("GetSystemFreeMemory");
        return mem;
    }

    public static long GetSystemTotalMemory() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMTOTALMEMORY);
        RequestMonitorEventProcessor.onFunctionStart("GetSystemTotalMemory");
        JavaSysMon monitor = new JavaSysMon();
        MemoryStats physical = monitor.physical();
        // Same check as GetSystemFreeMemory; the value is total physical memory in bytes.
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
      // The default service mapping is the empty string.
      RestInitApplication(dirPath,"");
    }
    
    public void RestInitApplication(String dirPath, String serviceMapping) throws Exception{
      Struct options = new Struct();
      // The two-argument form builds its options with only ServiceMapping, so useHost and
      // isDefault stay false.
      options.put("ServiceMapping", serviceMapping);
      RestInitApplication(dirPath, serviceMapping, options);
    }

    public void RestInitApplication(String dirPath, String serviceMapping, Map options) throws Exception{
      RequestMonitorEventProcessor.onFunctionStart("RestInitApplication");
      if(serviceMapping == null){
        serviceMapping = "";
      }

      boolean useHost = false, isDefApp = false;
      String host = null, useHostStr, isDefAppStr;
      // Option values are read as strings and converted with Cast._boolean. An explicit host is
      // trimmed; otherwise, when useHost is true, the host is taken from the request URL.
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
      // The directory path is passed twice, and the fixed flags false and true go to
      // updateApplication along with the default flag and host.
      service.updateApplication(dirPath, dirPath, serviceMapping, false, isDefApp , true, host);
      RequestMonitorEventProcessor.onFunctionEnd("RestInitApplication");
    }
    
  
    private String getHostFromRequestURL(HttpServletRequest request){
      StringBuffer requestURI=request.getRequestURL();
      // Takes the text after the first "//" up to the next '/', which is the host with any port.
      String pathAfterProtocol = requestURI.substring((requestURI.indexOf("//")+2));
      String host = pathAfterProtocol.substring( 0 , pathAfterProtocol.indexOf("/") ) ;
      return host ;
    }
  
    public void RestSetResponse(Map customResponse){
        RequestMonitorEventProcessor.onFunctionStart("RestSetResponse");
        // A key equal to "status" after trimming, in any case, must hold a value that Cast._int
        // accepts, or InvalidHTTPStatusException is thrown. A map without it throws
        // HTTPStatusNotSpecifiedException. Only then is the map stored on the current
        // FusionContext.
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
            throw new HTTPStatusNotSpecifiedException();
        }  
        FusionContext current = FusionContext.getCurrent();
        current.setRestCustomResponse(customResponse);
        RequestMonitorEventProcessor.onFunctionEnd("RestSetResponse");
    }
 
    public String SerializeXml(Object objToBeSerialized) throws SerializationException{
        // Custom serializers are enabled by default.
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
        Object deserialized = XMLizerUtils.deserializeXML(Object.class, strToDeserialize, useCustomSerializer);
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
    
    public String Serialize(Object objToBeSerialized, String type, boolean useCustomSerializer) throws SerializationException{
      RequestMonitorEventProcessor.onFunctionStart("serialize");
      String result = null;
      // XML and JSON are handled directly. JSON gets queryFormat false and the secure flag of the
      // current context. Other types need custom serializers: with them off
      // TypeNotSupportedException is thrown, and with no serializer proxy the result is null.
      if(null != type && type.trim().equalsIgnoreCase("XML")){
          result = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);
      }else if(null != type && type.trim().equalsIgnoreCase("JSON")){
          boolean isSecure = false;
          FusionContext fc = FusionContext.getCurrent();
          if(fc != null && fc.isSecureJSON()){
              isSecure = true;
          }
          result = JSONUtils.serializeJSON(objToBeSerialized, Boolean.valueOf(false), isSecure, useCustomSerializer);
      }else{
          // other types need a custom serializer
          if(!useCustomSerializer){
              throw new TypeNotSupportedException(type);
          }else{
              SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy();
              if(null != serializerProxy){
                  boolean canSerialize = false;
                  // Errors from the custom serializer are swallowed. If canSerialize was true but
                  // serialize threw, null is returned; if canSerialize is false or itself threw,
                  // TypeNotSupportedException is thrown.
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

    public Object Deserialize(String StringToBeDeserialized, String type, boolean useCustomSerializer) throws SerializationException{
        RequestMonitorEventProcessor.onFunctionStart("deserialize");
        Object result = null;
        // Same type routing as Serialize; JSON is deserialized with strictTypes false.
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
        // Forwards the token and provider name to OauthTag and returns its boolean.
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
