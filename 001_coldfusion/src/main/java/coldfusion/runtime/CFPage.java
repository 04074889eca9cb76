package coldfusion.runtime;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.security.UserUtils;
import coldfusion.server.DebuggingService;
import coldfusion.server.EventGatewayService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFSUtils;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.XmlUnsupportedArgumentException;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CFPage extends CfJspPage {

    /**
     * Carries the offending name and the function that rejected it.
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

    public static class InvalidGatewaySpecifiedException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String gateway;

        public InvalidGatewaySpecifiedException(String gateway) {
            this.gateway = gateway;
        }
    }


    private static Map functionList;
    private static SimpleDateFormat httpDateFormatter = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);
    private static DecimalFormat decimalFormatter;
    private static CFLocaleMgr cfLocaleMgr;
    private static LSCurrencyFunctions currfuncs;
    /**
     * This is 1/ln(10), which converts natural logs to base 10. For example, ln(100) = 4.6052 and
     * 4.6052 × 0.43429 = 2.
     */
    static final double reciprocalLog10 = 0.4342944819032518;
    private static final String CFMX_COMPAT = "CFMX_COMPAT";
    private static final String DEFAULT_ENCODING = "UU";
    private static final String LINEFEED = "\n";
    private static final String CARRIAGE_RETURN = "\r";
    public static final String IMPORTLIST = "importList";
    private static WddxValidator wddxValidator;
    static {
        // Formatting in GMT with the English locale keeps HTTP dates independent of the server's
        // zone and language.
        httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        decimalFormatter = new DecimalFormat("#,##0.00");
        cfLocaleMgr = CFLocaleMgr.getMgr();
        currfuncs = (LSCurrencyFunctions)LSCurrencyFunctions.getCurrencyFuncInstance();
    }

    public final Map XMLValidate(String xmlStr) {
        return XmlProcessor.SchemaValidate(xmlStr);
    }


    public final Map XMLValidate(Object xml, String xmlSchema) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema);
    }

    public final Map XMLValidate(Object xml, String xmlSchema, Map xmlParserOptions) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema, xmlParserOptions);
    }

    public final XmlNodeList XmlParse(String xmlStr) {
        return XmlProcessor.parse(xmlStr, false);
    }

    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive) {
        return XmlProcessor.parse(xmlStr, caseSensitive);
    }

    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, Object schemaOrXMLParserOptions) {
        // A String is taken as a schema and a Map as parser options. Any other type returns null
        // without parsing.
        if ( schemaOrXMLParserOptions instanceof String )
             return XmlProcessor.parse(xmlStr, caseSensitive, (String)schemaOrXMLParserOptions);
        else if ( schemaOrXMLParserOptions instanceof Map )
             return XmlProcessor.parse(xmlStr, caseSensitive, (Map) schemaOrXMLParserOptions);
        else return null;
    }

    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, String schema, Map xmlParserOptions) {
        return XmlProcessor.parse(xmlStr, caseSensitive, schema, xmlParserOptions);
    }


    public final String SendGatewayMessage(String gwId, Map struct) {
        // Both the permission check and the feature check run before the gateway service is looked
        // up. Without a gateway service the method returns an empty string and sends nothing.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.SEND_GATEWAY_MESSAGE);
        FeatureRouter.getInstance().allowFeature(EFRConstants.send_gateway_message.intValue(), null);

        EventGatewayService eventProcessorService = (EventGatewayService) ServiceFactory.getEventProcessorService();
        String response = "";
        if ( eventProcessorService != null ) {
            Gateway gateway = eventProcessorService.getGateway(gwId);
            // Only a gateway whose status is 2 is accepted. An unknown id or any other status
            // raises InvalidGatewaySpecifiedException before a message is built.
            if ( gateway == null || gateway.getStatus() != 2 )
                throw new InvalidGatewaySpecifiedException(gwId);
            Object msg = new CFEvent(gwId);
            ((CFEvent) msg).setData(struct);
            // The outgoing count is raised before the send. If outgoingMessage throws, the counter
            // still includes this message.
            eventProcessorService.incrementEventsOut(gwId);
            response = gateway.outgoingMessage((CFEvent) msg);
        }

        return response;
    }

    public final GatewayHelper GetGatewayHelper(String gwId) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_GATEWAY_HELPER);
        GatewayHelper helper = null;
        EventGatewayService eventProcessorService = (EventGatewayService) ServiceFactory.getEventProcessorService();
        if ( eventProcessorService != null ) {
            Gateway gateway = eventProcessorService.getGateway(gwId);
            // Applies the same status-2 rule as SendGatewayMessage. Without a gateway service,
            // null is returned instead.
            if ( gateway == null || gateway.getStatus() != 2 )
                throw new InvalidGatewaySpecifiedException(gwId);

            helper = gateway.getHelper();
        }

        return helper;
    }

    public final String XmlTransform(Object xml, String xslStr) {
        // Only the first node of an XmlNodeList is transformed. Other argument types are rejected.
        if ( xml instanceof String )
             return XmlProcessor.transform((String)xml, xslStr, null, true);
        else if ( xml instanceof XmlNodeList) {
             Node node = ((XmlNodeList)xml).getFirstNode();
             return XmlProcessor.transform(node, xslStr, null, true);
        }
        else
             throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");

    }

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

    public final Object XmlSearch(XmlNodeList xmlNode, String xPath, Map params) {
       // Strips one trailing slash only; "a/b/" becomes "a/b".
       if (xPath.endsWith("/"))
           return (XmlProcessor.search(xmlNode, xPath.substring(0,(xPath.length()-1)), params));
       else
           return (XmlProcessor.search(xmlNode, xPath, params));
    }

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

    public static boolean IsXmlDoc(Object obj) {
        // The first node must be the Document itself. An element of a document does not qualify.
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Document;
    }

    public static boolean IsXmlNode(Object obj) {
        // Any wrapped node counts, including documents and attributes.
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

    public final boolean IsXmlElem(Object obj) {
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Element && !(((XmlNodeList) obj).getFirstNode() instanceof Document);
    }

    public final boolean IsXmlRoot(Object obj)  {
        if ( obj instanceof XmlNodeList) {
           Node node = ((XmlNodeList)obj).getFirstNode();
           if ( node instanceof Element ) {
               // An element is the root when its direct parent is the Document.
               node = node.getParentNode();
               if (node != null && node instanceof Document) return true;
           }
        }
        return false;
    }

    public final boolean IsXmlAttribute(Object obj) {
        return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Attr;
    }

    public final int XmlChildPos(XmlNodeList ParentElem, String childName, int N){
        return XmlFunctions.getNthChildIndex(ParentElem, childName, N);
    }


    private static boolean IsXml(Object obj) {
        return obj instanceof XmlNodeList || obj instanceof XmlNodeArray;
    }


    public final static boolean ArrayAppend(List v, Object obj) {
        // Defaults to appending the object as one element rather than concatenating.
        return Array.ArrayAppend(v, obj, false);
    }
    public final static boolean ArrayAppend(List v, Object obj, boolean arrayConcat) {
        return Array.ArrayAppend(v, obj, arrayConcat);
    }
    public final List ArraySlice( List v, int start, int count ){
        // Count must be between 1 and the list size. Start is not range-checked here.
        if(count > 0 && count <= v.size())
	    return Array.ArraySlice(v,start,count);
	else
            throw new Array.InvalidArrayCountException(count, v.size());
    }

    public final List ArraySlice( List v, int start ){
        // Passes -1 as count and so bypasses the range check in the three-argument form.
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

    public final int ArrayFind(List v, Object obj){
        // A UDFMethod is searched for as a predicate. Any other value is matched by value.
        if ( obj instanceof UDFMethod )
           return Array.find(v, (UDFMethod) obj);
        else return Array.find(v, obj);

    }

    public final int ArrayFindNoCase(List v, Object obj){
        return Array.findNoCase(v,obj);
    }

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

    public static int ArrayLen(Object array){
        // Argument collections report their own size instead of being cast to a list.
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

    public final List ArrayNew(int dimension){
        return new Array(dimension);
    }

    public final double ArraySum( List v ){
        return Array.ArraySum(v);
    }

    public static double ArrayAvg( List v ){
        return Array.ArrayAvg(v);
    }

    public static boolean IsArray(Object o){
        // Java arrays count as arrays too; null does not.
        return o instanceof List || (o != null && o.getClass().isArray());
    }
    public final boolean IsArray(Object o, int dim){
        // Only Array carries a dimension. Any other list or Java array matches only dim 1.
        return (o instanceof Array && ((Array)o).getDimension() == dim) || (!(o instanceof Array) && dim == 1 && IsArray(o));
    }

    /*
     * Only RAM is supported as the underlying filesystem.
     */
    public final Map GetVFSMetadata(String filesystempath){
        // Accepts a virtual file path, or the word "ram" in any case and with surrounding blanks.
        // Anything else throws, whatever filesystem it names.
        if ( (VFSFileFactory.checkIfVFile(filesystempath)) || ((filesystempath.trim().equalsIgnoreCase("ram")) ))
            return VFSUtils.getVFSMetaData();
        else throw new InvalidFileSystemTypeException("ram");
    }


    /*
     * For memory files this returns the total memory allocated for the virtual file system.
     */
    public final long GetTotalSpace ( String path ) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_TOTAL_SPACE);
        RequestMonitorEventProcessor.onFunctionStart("GetTotalSpace");
        long totalSpace = 0L;
        // Needs at least two characters so charAt(1) cannot overflow; the length test must stay
        // first. Accepted forms are a leading '/', a drive letter such as "C:", a leading
        // backslash, or a virtual file. Relative paths are rejected.
        if ( (path.length() > 1) && ((path.charAt(0)=='/') || (path.charAt(1) == ':') || path.startsWith("\\")  || (VFSFileFactory.checkIfVFile(path))) )  {
            String localpath = path.toLowerCase();
            // Lowercasing lets "RAM:" and "ram:" both select the in-memory file system.
            if ( localpath.startsWith("ram:"))  {
                Map vfsdata = GetVFSMetadata("ram");
                String limit = (String)vfsdata.get("Limit");
                // The limit arrives as a string. A non-numeric value makes Long.valueOf throw
                // NumberFormatException.
                totalSpace = Long.valueOf(limit);
            }
            else{
               File newFile = new File(path);
               // File.getTotalSpace reports 0 for a missing path. This check turns that case into
               // an argument error instead.
               if (newFile.exists())
                    totalSpace = newFile.getTotalSpace();
               else throw new InvalidFuncionArgumentException("GetTotalSpace", path);
            }
            // Reached only on success. The exception paths leave without calling onFunctionEnd.
            RequestMonitorEventProcessor.onFunctionEnd("GetTotalSpace");
            return totalSpace;
        }
        else throw new InvalidFuncionArgumentException("GetTotalSpace", path);
    }

    /*
     * For memory files this returns the free memory of the virtual file system.
     */
    public final long GetFreeSpace ( String path ) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_FREE_SPACE);
        RequestMonitorEventProcessor.onFunctionStart("GetFreeSpace");
        long freeSpace = 0l;
        // Uses the same path rules as GetTotalSpace.
        if ( (path.length() > 1) && ((path.charAt(0)=='/') || (path.charAt(1) == ':') || path.startsWith("\\") || (VFSFileFactory.checkIfVFile(path))) ) {
            String localpath = path.toLowerCase();
            if ( localpath.startsWith("ram:")) {
                Map vfsdata = GetVFSMetadata("ram");
                String free = (String)vfsdata.get("Free");
                freeSpace = Long.valueOf(free);
            }
            else{
               File newFile = new File(path);
               if (newFile.exists())
                   freeSpace = newFile.getFreeSpace();
               else throw new InvalidFuncionArgumentException("GetFreeSpace", path);
            }
            // Reached only on success, as in GetTotalSpace.
            RequestMonitorEventProcessor.onFunctionEnd("GetFreeSpace");
            return freeSpace;
        }
        else throw new InvalidFuncionArgumentException("GetFreeSpace", path);
    }


    public static class InvalidFuncionArgumentException extends ApplicationException {
       public final String functionname;
       public final String argument;

       public InvalidFuncionArgumentException( String functionname, String argument) {
           // The function name is stored uppercased. The argument is kept as given.
           this.functionname = functionname.toUpperCase(); this.argument = argument;
       }
    }

    public static class InvalidFileSystemTypeException extends ApplicationException {
        public final String filesystemtype;

        public InvalidFileSystemTypeException(String filesystemtype) {
            this.filesystemtype = filesystemtype;
        }
     }


    public static boolean ArraySort( List v, Object sortTypeOrFunction )
    {
        // A string sort type sorts ascending and a UDFMethod is used as comparator. Any other
        // argument returns false and leaves the list unsorted.
        if ( sortTypeOrFunction instanceof String )
            return ArraySort( v, (String) sortTypeOrFunction, "asc" );
        else if  ( sortTypeOrFunction instanceof UDFMethod)
            return Array.ArraySort( v, (UDFMethod)sortTypeOrFunction );
        else return false;
    }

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

    public static String ListFilter(String v, UDFMethod function){
        // Defaults to a comma delimiter with empty fields skipped.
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

    public static String ListMap( String list, UDFMethod mapFunc ) {
         // Defaults to a comma delimiter with empty fields skipped.
         return ListFunc.ListMap( list, mapFunc, ",", false );
    }

    public static String ListMap( String list, UDFMethod mapFunc, String delimiter ) {
         return ListFunc.ListMap( list, mapFunc, delimiter, false );
    }

    public static String ListMap( String list, UDFMethod mapFunc, String delimiter,
                                  boolean includeEmptyField) {
         return ListFunc.ListMap( list, mapFunc, delimiter, includeEmptyField );
    }

    public static Object ArrayReduce( List list, UDFMethod reduceFunc ) {
         // Passes null as the initial value.
         return Array.ArrayReduce( list, reduceFunc, null );
    }

    public static Object ArrayReduce( List list, UDFMethod reduceFunc, Object initialVal )
    {
         return Array.ArrayReduce( list, reduceFunc, initialVal );
    }

    public static Object StructReduce( Map struct, UDFMethod reduceFunc ) {
         // Passes null as the initial value.
         return Struct.StructReduce( struct, reduceFunc, null );
    }

    public static Object StructReduce( Map struct, UDFMethod reduceFunc, Object initialVal )
    {
         return Struct.StructReduce( struct, reduceFunc, initialVal );
    }

    public static Object ListReduce( String list, UDFMethod reduceFunc ) {
         // Passes a null initial value and a comma delimiter, with empty fields skipped.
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

    public final boolean IsDebugMode() {
           try {
               DebuggingService ds = (DebuggingService) ServiceFactory.getDebuggingService();
               // All three conditions must hold: debugging enabled, debug output shown, and the
               // client IP accepted. Any exception is printed and treated as not in debug mode.
               return (ds.isEnabled() && ds.getShowdebug() && ds.isValidIP(pageContext.getRequest().getRemoteAddr()));
          } catch (Exception e) {
               e.printStackTrace();
               return false;
          }
    }

    public Object _isDefinedElvis(String expr, String dValue, boolean evalRHS) throws ParseException
    {
        Object retValue = null;

        //see if expr can be evaluated -- if not, evaluate dValue if asked to
        //if the value is a runtime error - ignore it as well

        try {
            // Any failure here counts as undefined, not only an undefined variable. That includes
            // runtime errors inside the expression.
            retValue = (Object)ExprClassLoader.evaluate(expr, this);
        }
        catch (UndefinedVariableException udException) {
            //that is OK, do not bother
        }
        catch (Exception ex){}

        if(retValue != null)
            return retValue;

        // When evalRHS is false, dValue is returned as literal text, not as an expression.
        if(!evalRHS)
            return dValue;


        try {
            // A failure here yields null rather than an exception.
            retValue = (Object)ExprClassLoader.evaluate(dValue, this);
        }
        catch (Exception ex){ /* exceptions are ignored because this goes along with the exception suppression before */}

        return retValue;
    }

    public final boolean IsDefined(String var)
    {
        // The name is checked only when no value is found. An invalid name that still resolves
        // returns true without error.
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

   public final boolean isDefinedCanonicalVariableAndKey(Variable var, String key, String canonicalUnifiedName)  {
       boolean result = false;

       try {
           // Any exception is treated as "key absent", for example when the variable is not a map.
           result = Cast._Map(_get(var)).containsKey(key);
       }
       catch(Exception nogo) {
       }

       if (!result) {
  	      // Fallback lookup through the symbol table using the variable name and key as two name
  	      // parts.
  	      Object o = pageContext.SymTab_resolveSplitName(new String[] {var.name, key});
		  if (o != null)
		      result = true;
       }
       return result;
   }

   public final boolean isDefinedCanonicalName(String canonicalUnifiedName)  {
        try {
            // Only UndefinedVariableException means false; other errors propagate. A null value
            // also counts as undefined.
            Object o = _get(canonicalUnifiedName);
            return (o != null);
       }  catch (UndefinedVariableException nogo) {
           return false;
       }
   }

   public final boolean IsUserInRole(Object role) {
        return UserUtils.isUserInRole(role);
    }

}
