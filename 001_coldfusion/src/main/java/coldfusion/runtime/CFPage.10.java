package coldfusion.runtime;
import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.dotnet.CFDotNetTranslator;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.sql.Table;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.sql.QueryUtils;
import coldfusion.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class CFPage extends CfJspPage {
	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar, int xpos, int ypos, int leftcol, int top){
		// The end event is sent only when the wrapped call returns normally; if it throws, only
		// the start event is recorded.
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
        Excel.addFreezePane(excelvar, xpos, ypos, leftcol, top);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}
	
	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar, int xpos, int ypos) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		// With only a split position, the same column and row also serve as the left column and
		// top row; for example (2, 3) becomes addFreezePane(excelvar, 2, 3, 2, 3).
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
	    // Delegates with a null datatype, so the monitoring events are sent once, by the
	    // five-argument overload.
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
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		Struct comment = Excel.getCellComment(excelvar, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return comment;
	}

	
	public final ArrayList<Struct> SpreadSheetGetCellComment(ExcelInfo excelvar) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		ArrayList<Struct> comments = Excel.getCellComment(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return comments;
	}

	public final void SpreadSheetSetCellComment(ExcelInfo excelvar,Struct comment,int row, int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellComment");
		// These operations are instance methods on Excel, so a new Excel object is made for each
		// call.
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
                // The column is registered with addIgnoreColumnsForAutoResize before the explicit
                // width is applied.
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
	
	/**
	 * Unlike the other spreadsheet functions, this one sends no monitoring events.
	 */
	public final byte[] SpreadSheetReadBinary(ExcelInfo excelvar){
			return Excel.readBinary(excelvar);			
	}

	public final String AjaxLink(String url)	{
            HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
            String containerId = htmlAssembler.getContainerId();
            // Without an enclosing Ajax container the plain URL is returned and the link navigates
            // normally.
            if (containerId == null)
            {
               return url;
            }
            
            // Builds a script URL of the form javascript:ColdFusion.navigate(<url>,
            // <containerId>); with each argument passed through HtmlAssembler.singleQuote.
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
    	// The onload registration goes between opening and closing the script tag, and writeHead
    	// is called last so the assembled head content reaches the page output.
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
			// A proxy is unwrapped first, so the .NET check and translation see the wrapped
			// object, and a non-.NET value is returned unwrapped rather than as its proxy.
			obj = ((JavaProxy)obj).getObject();
		}

		if (!ServiceFactory.getDotNetService().isDotNetObject(obj))
		{
				return obj;
		}
		else
		{
			// Pins the thread's context class loader to the loader of the .NET object's class for
			// the translation, so classes it resolves come from the same loader as the object.
			ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(obj.getClass().getClassLoader()); 
				return CFDotNetTranslator.dotnetToCF(obj);
			} finally {
				// Runs in finally so the caller's loader comes back even when translation throws;
				// without it, later code on this pooled thread would resolve classes through the
				// wrong loader.
				Thread.currentThread().setContextClassLoader(oldLoader);
			}
		}
	}
	
	public final byte[] ObjectSave(Object instance, String filePath)
	{
		// The path is checked with verifyFile before it is resolved to a full path against the
		// current page.
		FileUtils.verifyFile(filePath);
		String path = Utils.getFileFullPath(filePath, pageContext, true);
		return FileUtils.writeObjectToFile(path, instance);
	}
	
	public final byte[] ObjectSave(Object instance)
	{
		// A null path gives no target file; the serialized bytes are returned.
		return FileUtils.writeObjectToFile(null, instance);
	}
    
	/**
	 * Load persisted object
	 * @throws IOException
	 */
	public final Object ObjectLoad(Object obj) throws IOException {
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
		// Saving without the flag passes insert as false.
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
                if (obj1 instanceof CFComparable) {
                    // A new identity-keyed map is made for every top-level comparison, so no state
                    // carries over from one ObjectEquals call to the next.
                    return ((CFComparable) obj1).objectEquals(obj2, new IdentityHashMap<>());
                }
		// A null obj1 throws NullPointerException here; only obj2 may be null.
		return obj1.equals(obj2);
	}
	
	public final Table QueryExecute(String sql) 
	{
        // The result is cast to Table; any other return type throws ClassCastException.
        return (Table) QueryUtils.executeQuery(sql);	
	}
	
	public final Table QueryExecute(String sql, Object queryParams)
	{
		return (Table) QueryUtils.executeQuery(sql, queryParams);
	}
	public final Table QueryExecute(String sql, Object queryParams, Map queryOptions)
	{
		return (Table) QueryUtils.executeQuery(sql, queryParams, queryOptions);
	}
	
	public final Object ORMExecuteQuery(String hql){
		return ORMUtils.executeQuery(hql);
	}
       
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
         // The message goes to the websocket client id held by the current request's
         // FusionContext.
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
		// The channel is addressed together with the current request's application name, so
		// publishing is scoped to that application.
		WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message);
		RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
	}
}
