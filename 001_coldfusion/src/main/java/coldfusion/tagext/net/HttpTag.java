/*
 * Implements the cfhttp tag. Attributes arrive through setters, and calls made while the body is
 * evaluated collect headers, query pairs, form fields, files or a raw body into instance fields.
 * doEndTag, or runCall, then sends one request through an Apache HttpClient that is built fresh
 * for each call. connHelper drives the flow: createConnection rewrites the URL, assembles the
 * headers and the body entity, and executes the chosen method. createResponse copies the status
 * and headers into an HttpTagResponse, and getUrlContents streams the body into memory or a file
 * and turns it into text, bytes or a query table. Network failures fill error fields on the
 * response unless throwonerror is set, in which case a typed exception is thrown.
 */
package coldfusion.tagext.net;

import coldfusion.log.Logger;
import coldfusion.runtime.AdvancedCFException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructBean;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.BOMReader;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.URLEncoder;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.wddx.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Permission;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.oro.text.regex.MalformedPatternException;

public class HttpTag extends GenericTag implements BodyTag{
	
	private static final String      DEFLATE_Q_0 = "deflate;q=0";
	private static final String      CLOSE = "close";
	private static final String      CONTENT_TYPE = "Content-Type";
	private static final String      USER_AGENT = "User-Agent";
	private static final String      PROXY_AUTHORIZATION = "Proxy-Authorization";
	private static final String      AUTHORIZATION = "Authorization";
	private static final String      TE = "TE";
	private static final String      ACCEPT_ENCODING = "Accept-Encoding";
	private static final String      CONNECTION = "Connection";

	/**
	 * One permission instance is shared by every tag object; getPermission hands it to the tag
	 * framework.
	 */
	private static final GenericTagPermission tp = new GenericTagPermission("cfhttp");
	private static Logger            httpTagLog;
	/**
	 * Evaluated once at class load. When true, createConnection falls back to the http.proxyHost,
	 * http.proxyPort, http.proxyUser and http.proxyPassword system properties for attributes that
	 * were not given.
	 */
	private static boolean           systemProxyIsSet = Utils.checkSystemHTTPProxyIsSet();

	static {
		httpTagLog = ServiceFactory.getLoggingService().getLogger("coldfusion.http");
	}

	/**
	 * Methods that may carry a request body. setFormData writes fields into the body only for
	 * these; GET sends them in the query string, and any other method drops the field.
	 */
	private static final Set<String> unsafeMethods = new HashSet<String>(4) {
		private static final long serialVersionUID = 1L;
		{
    	        add("POST");
                add("PUT");
                add("PATCH");
                add("DELETE");
	}};
	
	private static final Set<String> safeMethods = new HashSet<String>(4) {
		private static final long serialVersionUID = 1L;
	{
               add("GET");
               add("HEAD");
               add("OPTIONS");
               add("TRACE");
	}};

 /**
  * Methods the custom redirect strategy may follow on a 302: the four body methods plus GET and
  * HEAD, six in all.
  */
 private static final Set<String> redirectMethods = new HashSet<String>(6) {
		private static final long serialVersionUID = 1L;
               {
		                addAll(unsafeMethods);
                        add("GET");
                        add("HEAD");
		}};

	protected Permission getPermission() {
		return tp;
	}

	private boolean isEmpty( String s ) {
		return ( s == null || s.length() == 0 );
	}

	protected static final int DEF_PORT								= 80;
	protected static final int DEF_HTTPS_PORT					= 443;

	/**
	 * Stored as the response content when the body was written to a file under path instead of
	 * being kept in memory.
	 */
	protected static final String DEF_FILECONTENT       = "A CFHttp.Filecontent variable is not created if a file path is specified.";
	/**
	 * Placeholder mimetype used when the response has no Content-Type or one that cannot be
	 * parsed; isText counts it as text.
	 */
	protected static final String STR_MIMETYPE          = "Unable to determine MIME type of file.";
	/**
	 * Sentinel meaning no name attribute was given; while name still equals it, getUrlContents
	 * builds no query table.
	 */
	protected static final String STR_NOQUERYSPECIFIED	= "__xyzzy__";
	protected static final String BASIC_AUTH						= "BASIC";
	protected static final String NTLM_AUTH							= "NTLM";

	/**
	 * Multipart boundary. Each part starts with "--" plus this value and CRLF, and the body ends
	 * with "--" plus this value plus "--" and CRLF.
	 */
	protected String sep										= "-----------------------------7d0d117230764";
	/**
	 * bContentParam records that form fields or files were added, and bXMLData and bBodyData
	 * record a raw body. The param setters check these flags so the two kinds of body are never
	 * mixed and only one raw body is accepted.
	 */
	protected boolean bContentParam					= false;
	protected boolean bXMLData				  		= false;
	protected boolean bBodyData				  		= false;
	/**
	 * Must be true before a POST is sent; otherwise createConnection throws
	 * MissingHttpParamException.
	 */
	protected boolean HttpParam								= false;

	protected String  url;
	/**
	 * For https, createConnection switches a port left at 80 to 443.
	 */
	protected int				port				              = DEF_PORT;
	protected String  method   					              = "get";
	protected String  username;
	protected String  password;
	protected String  authType 					              = BASIC_AUTH;
	protected String  domain                          = "";
	protected String  workstation                     = "";
	protected String  name   					              = STR_NOQUERYSPECIFIED;
	protected String  columns  					              = "";
	protected String charset                          = RuntimeServiceImpl.getDefaultCharset();
	/**
	 * Holds only an explicitly given charset, while charset also carries the runtime default.
	 * getResponseContent lets this explicit value outrank the charset in the response header.
	 */
	protected String charsetAttr;
	protected String  path;
	protected String  file;
	protected char  delimiter  					              = ',';
	protected char  textqualifier 					          = '\"';
	protected String  proxyserver;
	protected int				proxyport			              = DEF_PORT;
	protected String  proxyUser;
	protected String  proxyPassword;
	protected String  useragent							          = "ColdFusion";
	protected boolean throwonerror					          = false;
	protected boolean redirect	  					          = true;
	protected boolean resolveurl   					          = false;
	protected boolean firstrowasheaders  	            = true;
	protected int     timeout                         = -1;   // in ms for HttpConnectio
	/**
	 * One of YES, NO, AUTO or NEVER, which doStartTag checks. The setter stores it uppercase.
	 */
	protected String	getAsBinary			                  = "NO";
	/**
	 * Name of the page variable that receives the response. When it is null or empty, the variable
	 * is CFHTTP.
	 */
	protected String	result  														= null;
	protected String	clientcert  												= null;
	protected String	clientcertPassword  								= null;
	
	protected byte[]  byFile;
	protected String  sFileContent                    = "";
	protected String  sFileEnd                        = "";
	int		            iFilelen                        = 0;
	/**
	 * Filled by connHelper when a request fails. They become the content, status code and detail
	 * of the response returned in place of a server reply.
	 */
	protected String  error_content                   = "";
	protected String  error_status_code               = "";
	protected String  error_details                   = "";
	protected boolean disableDeflate                  = false;

	/**
	 * Set by the multipart attribute or by a non-PUT file param. It makes createConnection send
	 * the collected parts as a multipart body rather than form_data.
	 */
	protected boolean bMultipart                      = false;
	protected byte[]  body_data;
	protected String  xml_data;
	
	/**
	 * URL-encoded key=value pairs joined by '&'. They are sent as the body only when the request
	 * is not multipart.
	 */
	protected StringBuffer  form_data;
	protected StringBuffer  query_string;
	/**
	 * Request headers keyed by name as given. setHeader merges repeated names into one value, so
	 * each key maps to a single string.
	 */
	protected Hashtable header_data;
	protected ResolvePage	resolver;
	
	private long          startTime = 0;
	private Exception     loc;
	protected String 	multipartSubtype = "form-data";
	protected String	compression = "";
	private String[] compressionEncodings = null;
	/**
	 * Ordered body pieces: the multipart section headers built for form fields and files, and the
	 * files to read. getFormFileData concatenates them in insertion order.
	 */
	private ArrayList fileDataInfoArray = new ArrayList();
	/**
	 * Client built by the latest createConnection. closeClient, called from connHelper's finally
	 * block, closes it.
	 */
	private CloseableHttpClient lastClient = null;
	
	
	/**
	 * Restores the attribute and parameter fields to their declared defaults, so a pooled tag
	 * instance starts its next use clean, and then lets the parent release its own state.
	 */
	public void release() {		
		bContentParam					= false;
		bXMLData				  		= false;
		bBodyData						  = false;
		HttpParam							= false;
		url										= null;
		port				              = DEF_PORT;
		method   					              = "get";
		username							  = null;
		password							  = null;
		authType 					              = BASIC_AUTH;
		domain                          = "";
		workstation                     = "";
		name   					              = STR_NOQUERYSPECIFIED;
		columns  					              = "";
		charset														=	RuntimeServiceImpl.getDefaultCharset();
		charsetAttr													=	null;
		path															= null;
		file 															= null;
		delimiter  					              = ',';
		textqualifier 					          = '\"';
		proxyserver													= null;
		proxyport															= DEF_PORT;
		proxyUser															= null;
		proxyPassword													= null;
		useragent							          = "ColdFusion";
		throwonerror					          = false;
		redirect	  					          = true;
		resolveurl   					          = false;
		firstrowasheaders  	            = true;
		timeout                         = -1;   // in ms for HttpConnectio
		getAsBinary			                  = "NO";
		result  														= null;
		clientcert  												= null;
		clientcertPassword  								= null;
		byFile															=	null;
		sFileContent                    = "";
		sFileEnd                        = "";
		iFilelen                        = 0;
		error_content                   = "";
		error_status_code               = "";
		error_details                   = "";
		bMultipart                      = false;
		body_data															= null;
		xml_data															= null;
		form_data															= null;
		query_string													= null;
		header_data														= null;
		startTime															= 0;
		loc               												= null;
		fileDataInfoArray.removeAll(fileDataInfoArray);
		fileDataInfoArray												=	new ArrayList();
		multipartSubtype = "form-data";
		compression = "";
		compressionEncodings = null;
		super.release();
	}
	
	/**
	 * Presets the URL, for callers that configure the tag in code and then use runCall.
	 */
	public HttpTag(String url) {
		this();
		this.url = url;
	}
	
	public HttpTag() {
	}

	public void setUrl(String value){
		this.url = value;
	}
	public String getUrl(){
		return this.url;
  }
	
	public void setPort(int value){
		this.port = value;
  }
	public int getPort(){
		return this.port;
  }
	
	public void setMethod(String value){
		this.method = value;
  }
	public String getMethod(){
		return this.method;
  }
	
	public void setUsername(String value){
		this.username = value;
  }
	public String getUsername(){
		return this.username;
  }
		
	public void setPassword(String value){
		this.password = value;
  }
	protected String getPassword(){
		return this.password;
  }

	/**
	 * Accepts BASIC or NTLM in any case and stores the value uppercase. Null or empty input keeps
	 * the current type, and any other value throws UnsupportedAuthenticationTypeException.
	 */
	public void setAuthType(String value){
		if((value != null) && (value.length() > 0)) {
			String auth = value.toUpperCase();
			if(auth.equals(BASIC_AUTH) || auth.equals(NTLM_AUTH) ) {
				this.authType = auth;
			}
			else {
				throw new UnsupportedAuthenticationTypeException();
			}
		}
  }
	public String getAuthType(){
		return this.authType;
  }
	/**
	 * Domain and workstation are used only when building NTLM credentials in createConnection.
	 */
	public void setDomain(String value){
		this.domain = value;
  }
	protected String getDomain(){
		return this.domain;
  }
	public void setWorkstation(String value){
		this.workstation = value;
  }
	protected String getWorkstation(){
		return this.workstation;
  }

	public void setName(String value){
		this.name = value;
  }
	public String getName(){
		return this.name;
  }
	
	public void setColumns(String value){
		this.columns = value;
  }
	public String getColumns(){
		return this.columns;
  }

	/**
	 * Sets both the explicit attribute copy and the working charset. The working charset encodes
	 * query values, form fields, bodies and auth headers.
	 */
	public void setCharset(String value){
		this.charsetAttr = value;
		this.charset = value;
  }
	public String getCharset(){
		return this.charset;
  }

	public void setPath(String value){
		this.path = value;
  }
	public String getPath(){
		return this.path;
  }
	public void setFile(String value){
		this.file = value;
  }
	public String getFile(){
		return this.file;
  }
	
	/**
	 * Only the first character is kept; an empty string throws StringIndexOutOfBoundsException.
	 */
	public void setDelimiter(String delStr) {
		delimiter = delStr.charAt(0);
	}
	public char getDelimiter() {
		return delimiter;
	}
	
	/**
	 * A null, empty or single-space value stores character 0. getUrlContents passes that value to
	 * HttpTable.populate as the qualifier.
	 */
	public void setTextqualifier(String textqualStr) {
		if (textqualStr == null || textqualStr.equals(" ") || textqualStr.length() == 0)
			textqualifier = 0;
		else {
			textqualifier = textqualStr.charAt(0);
		}
	}
	public char getTextqualifier() {
		return textqualifier;
	}
	
	/**
	 * Creates the ResolvePage on the first call, so resolver is non-null whenever resolveurl is
	 * true. Passing false also creates it.
	 */
	public void setResolveurl(boolean value){
		if (resolver == null)
			resolver = new ResolvePage();
		this.resolveurl = value;
  }
	public boolean getResolveurl(){
		return this.resolveurl;
  }
	
	public void setProxyserver(String value){
		this.proxyserver = value;
  }
	public String getProxyserver(){
		return this.proxyserver;
  }

	public void setProxyport(int value){
		this.proxyport = value;
  }
	public int getProxyport(){
		return this.proxyport;
  }
	
	/**
	 * When left blank while a proxy is in play, createConnection fills the proxy user and password
	 * from system properties.
	 */
	public void setProxyUser(String value){
		this.proxyUser = value;
	}
	
	public String getProxyUser(){
		return this.proxyUser;
	}

	public void setProxyPassword(String value){
		this.proxyPassword = value;
	}
	
	public String getProxyPassword(){
		return this.proxyPassword;
	}
	
	/**
	 * Sent as User-Agent unless a header param already supplied one or this value is empty.
	 */
	public void setUseragent(String value){
		this.useragent = value;
  }
	public String getUseragent(){
		return this.useragent;
  }
	
	public void setThrowonerror(boolean value){
		this.throwonerror = value;
  }
	public boolean getThrowonerror(){
		return this.throwonerror;
  }
	
	public void setRedirect(boolean value){
		this.redirect = value;
  }
	public boolean getRedirect(){
		return this.redirect;
  }
	
	public void setFirstRowAsHeaders(boolean value){
		this.firstrowasheaders = value;
  }
	public boolean getFirstRowAsHeaders(){
		return this.firstrowasheaders;
  }

	/**
	 * Converts seconds to milliseconds, so 5 becomes 5000. Zero or negative values are ignored and
	 * leave the previous value, which is -1 after release.
	 */
	public void setTimeout(int value){
		if (value > 0) {
			this.timeout = value * 1000;
		}
  }
	public void setMultipart(boolean value){
		this.bMultipart = value;
  }

	/**
	 * Trims the value first. Blank input keeps the current subtype, so the Content-Type stays
	 * multipart/form-data.
	 */
	public void setMultipartType(String type){
		type = type.trim();
		if (type.length() > 0) this.multipartSubtype = type;
	}
	
	/**
	 * Uppercasing makes the comparisons in doStartTag and getUrlContents case-insensitive for the
	 * attribute.
	 */
	public void setGetAsBinary(String value){
		getAsBinary = value.toUpperCase();
  }

	/**
	 * Stored uppercase, so the page variable always gets an uppercase name.
	 */
	public void setResult(String value){
		result = value.toUpperCase();
  }
	
	public void setClientCert(String value){
		clientcert = value;
  }
	
	/**
	 * Password used both to open the PKCS12 client certificate file and to unlock its keys.
	 */
	public void setClientCertPassword(String value){
		clientcertPassword = value;
	}
	
/**
 * sets value of the compression attribute of cfhttp	
 * @param compressionProp
 *
 */
	public void setCompression(String compressionProp) {
		compression = compressionProp;
		if(compression != null) {
			compression = compression.trim();
		}
	}
	
/**
 * returns the time elapsed since startTime
 * @return time in millisec
 */	
	public long getElapsedTime(){		
		return System.currentTimeMillis() - startTime;
	}
/**
 * returns the value of compression attribute
 */	
		public String getCompression() {
			return compression;
		}		
		
		/**
		 * Makes createConnection send Accept-Encoding and TE headers with value deflate;q=0.
		 * parseCompression calls it when the compression list contains none.
		 */
		public void disableDeflate(){
			this.disableDeflate = true;
	  }
	/**
	 * Stores cfhttp logging status.If Flag is set to false then it
	 * disables cfhttp logging.
	 * 
	 * @param value 		Logging Status.
	 */
	public void setLogFlag(boolean value){
		_logFlag = value;
  }

	/**
	 * When false, connHelper and createConnection skip their info log lines.
	 */
	private boolean _logFlag = true;
	/**
	 * Result object that the page sees through a StructBean: content, mimetype, charset, status
	 * code, error detail, a struct of response headers and the raw header text.
	 */
	public class HttpTagResponse{
		protected Object content;
		protected String mimetype;
		protected String charset;
		private StringBuffer rawheader = null;
		protected String statuscode;
		protected String errorDetail = "";
		protected Map headers = new Struct();
		
		/**
		 * Builds the headers struct so a repeated name becomes a numbered table. For example,
		 * Set-Cookie values a, then b, then c give a, then {1:a, 2:b}, then {1:a, 2:b, 3:c}. A
		 * first value that is an ArrayList [x, y] becomes {1:x, 2:y}.
		 */
		public void setHeader( String key, Object value ) {
			Object old_value = headers.get(key);
			if ( old_value == null ) {
				if ( value instanceof ArrayList ) {
					ArrayList list = (ArrayList)value;
					FastHashtable fht = new FastHashtable(list.size());
					for ( int j = 0; j < list.size(); j++ )	
						fht.put(String.valueOf(j + 1), list.get(j));
					headers.put(key, fht);
				}
				else
					headers.put(key, value);
			}
			else if ( old_value instanceof coldfusion.util.FastHashtable ) {
				FastHashtable fht = (FastHashtable) old_value;
				if ( value instanceof ArrayList ) {
					ArrayList list = (ArrayList) value;
					for ( int j = 1; j <= list.size(); j++ )
						fht.put(String.valueOf(j), list.get(j));
				}
				else
					fht.put(String.valueOf(fht.size() + 1), value);
			}
			else {
				FastHashtable fht = new FastHashtable();
				fht.put("1", old_value);
				fht.put("2", value);
				headers.remove(key);
				headers.put(key, fht);
			}
		}
		
		/**
		 * Appends one line followed by CRLF. createResponse calls this first with the status line.
		 */
		public void putRawHeader( String headerLine ) {
			if ( rawheader == null )
				rawheader = new StringBuffer();
			rawheader.append(headerLine);
			rawheader.append("\r\n");
		}
	
		/**
		 * Writes "key: value" plus CRLF, once per element when the value is an ArrayList of
		 * strings.
		 */
		public void putRawHeader( String key, Object value ) {
			if ( rawheader == null )
				rawheader = new StringBuffer();
			if ( value instanceof ArrayList ) {
				ArrayList l = (ArrayList) value;
				Iterator iterator = l.iterator();
				while ( iterator.hasNext() ) {
					String s = (String) iterator.next();
					rawheader.append(key);
					rawheader.append(": ");
					rawheader.append(s);
					rawheader.append("\r\n");
				}
			}
			else {
				rawheader.append(key);
				rawheader.append(": ");
				rawheader.append((String)value);
				rawheader.append("\r\n");
			}
		}
		
		/**
		 * Decides whether getUrlContents decodes the body as a string when getAsBinary is NO or
		 * AUTO. mimetype must already be set, as createResponse and setAll do; a null value throws
		 * NullPointerException.
		 */
		public boolean isText() {
			return (mimetype.equals(STR_MIMETYPE)  // unable to determine
							|| mimetype.startsWith("text")			// text/* is fine
							|| mimetype.startsWith("application/octet-stream") // default type is fine
							|| mimetype.startsWith("application/xml")
							|| mimetype.startsWith("message")
							|| mimetype.endsWith("+xml")
							|| mimetype.endsWith("+json")
							|| mimetype.startsWith("application/json"));
		}
	
		public String getCharset() {
			return charset;
		}
	
		public String getHeader() {
			return ( rawheader == null ? "" : rawheader.toString() );
		}
		
		public Object getFilecontent() {
			return content;
		}
		
		public String getMimetype() {
			return mimetype;
		}
	
		public Map getResponseheader() {
			return headers;
		}
		
		public String getStatuscode() {
			return statuscode;
		}
		
		public String getErrorDetail() {
			return errorDetail;
		}
	
		/**
		 * Used when no server reply was read. It fills content, status and detail from the error
		 * fields, defaults mimetype to the placeholder and charset to empty, and drops any raw
		 * header collected so far.
		 */
		public void setAll( String cont, String status, String detail ) {
			content = cont;
			statuscode = status;
			errorDetail = detail;
			if ( mimetype == null )
				mimetype = STR_MIMETYPE;
			if ( charset == null )
				charset = "";
			if ( rawheader != null )
				rawheader = null;
		}
	}
	
	/**
	 * connHelper throws this for unknown-host, connect, I/O, illegal-argument and pattern
	 * failures, but only when throwonerror is set. getType gives the type name a page can catch
	 * on.
	 */
	public class HttpConnectionFailureException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPFailure"; 
		}
		
	}
	/**
	 * Raised by getFormFileData when a file param cannot be opened; fileName names the failing
	 * file.
	 */
	public class HttpParamFileNotFoundException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String fileName;
		public HttpParamFileNotFoundException(String file) {
			fileName = file;
		}
	}
	
	/**
	 * Raised by getFormFileData for any other read failure, keeping the cause and the file name.
	 */
	public class HttpParamIOException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String fileName;
		public HttpParamIOException(String file, Throwable ex) {
			super(ex);
			fileName = file;
		}
	}
	/**
	 * Each class in this group carries one HTTP status through getType. connHelper throws the
	 * matching one only when throwonerror is true.
	 */
	public class HttpTagMultChoiceException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPMultipleChoices"; 
		}
	}
	
	public class HttpTagMovedPermException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPMovedPermanently"; 
		}
	}
	
	public class HttpTagMovedTempException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPMovedTemporarily"; 
		}
	}
	
	public class HttpTagSeeOtherException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPSeeOther"; 
		}
	}
	
	public class HttpTagNotModifiedException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPNotModified"; 
		}
	}
	
	public class HttpTagUseProxyException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPUseProxy"; 
		}
	}
	
	public class HttpTagBadRequestException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPBadRequest"; 
		}
	}
	
	public class HttpTagPaymentRequiredException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPPaymentRequired"; 
		}
	}
	
	public class HttpTagForbiddenException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPForbidden"; 
		}
	}
	
	public class HttpTagNotFoundException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPNotFound"; 
		}
	}
	
	public class HttpTagBadMethodException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPMethodNotAllowed"; 
		}
	}
	
	public class HttpTagNotAcceptableException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPNotAcceptable"; 
		}
	}
	
	public class HttpTagAuthenticationRequiredException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPProxyAuthenticationRequired"; 
		}
	}
	
	public class HttpTagConflictException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPConflict"; 
		}
	}
	
	public class HttpTagGoneException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPGone"; 
		}
	}
	
	public class HttpTagLengthRequiredException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPContentLengthRequired"; 
		}
	}
	
	public class HttpTagPreconFailedException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPPreconditionFailed"; 
		}
	}
	
	public class HttpTagReqEntTooLargeException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPCFHTTPRequestEntityTooLarge"; 
		}
	}
	
	public class HttpTagReqURLTooLargeException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPRequestURITooLarge"; 
		}
	}
	
	public class HttpTagUnsupportedTypeException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPUnsupportedMediaType"; 
		}
	}
	
	public class HttpTagServerErrorException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPServerError"; 
		}
	}
	
	public class HttpTagNotImplException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPNotImplemented"; 
		}
	}
	
	public class HttpTagBadGatewayException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPBadGateway"; 
		}
	}
	
	public class HttpTagUnavaliableException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPServiceUnavailable"; 
		}
	}

	public class HttpTagGatewayTimeoutException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	public class HttpTagVersionException extends AdvancedCFException {
		private static final long serialVersionUID = 1L;
		public String getType() { 
			return "COM.Allaire.ColdFusion.HTTPVersionNotSupported"; 
		}
	}
	
	public class HttpTagChunkSizeFailureException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Raised for a POST with no parameter flag set. connHelper rethrows it even when throwonerror
	 * is false.
	 */
	public class MissingHttpParamException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Raised when a second raw body, either XML or body, is added.
	 */
	public class DuplicateHttpParamException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Raised when form fields or files are mixed with an XML or raw body, in either order.
	 */
	public class InvalidHttpParamException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * connHelper turns any SQLException raised while building the query table into this.
	 */
	public class InvalidColumnsException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Static, so it can be thrown without an enclosing tag. encoding holds the message of the
	 * failed charset lookup.
	 */
	public static class InvalidCharacterEncodingException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String encoding;
		InvalidCharacterEncodingException(String message) {
			encoding = message;
		}
	}
	
	/**
	 * Wraps any failure while loading the client certificate; err keeps the cause's text.
	 */
	public class HttpBadCertificateException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String err;
		public HttpBadCertificateException(Exception e) {
			err = e.toString();
		}
	}

	public class UnsupportedAuthenticationTypeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * doStartTag throws this when NTLM is combined with redirect set to false.
	 */
	public class InvalidAttributeCombinationException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Validates attributes before the body runs. getAsBinary must be one of four values, the
	 * charset must be known to the JVM (tested by encoding a short string), and NTLM requires
	 * redirect to stay on. Returning EVAL_BODY_BUFFERED makes the tag body run before doEndTag
	 * sends the request.
	 */
	public int doStartTag() throws JspException
	{
		onTagStart();			
		startTime = System.currentTimeMillis();
		// Must run before createConnection, because a none entry sets the flag that adds the
		// deflate-refusing headers.
		parseCompression();

		// A stack captured here lets the debugger report where the tag was called from.
		if (ServiceFactory.getDebuggingService().isEnabled())
			loc = new Exception();
		if ( !(getAsBinary.equals("YES") || getAsBinary.equals("NO") 
					 || getAsBinary.equals("AUTO") || getAsBinary.equals("NEVER")) )
			throw new IllegalAttributeValueException("CFHTTP", "GETASBINARY",
					RB.getString(HttpTag.class, "HttpTag.badGetAsBinary"));
	
		// validate charset attribute
		if (charset != null && charset.length() > 0) {
			try {
				"hi".getBytes(charset);
			}
			catch (UnsupportedEncodingException uee) {
				throw new InvalidCharacterEncodingException(uee.getMessage());
			}
			catch (Throwable t) {
				throw new InvalidCharacterEncodingException(t.getMessage());
			}
		}
		if (authType.equals(NTLM_AUTH) && ! redirect) {
			throw new InvalidAttributeCombinationException();
		}
		checkTimeout();
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * Sends the request and always returns a response object: either one built from the server
	 * reply or one filled from the error_* fields after a caught failure. The status switch throws
	 * only when throwonerror is true, and codes without a case, such as 401, 405 or 408, never
	 * throw here.
	 */
	private HttpTagResponse connHelper(boolean retry) throws URISyntaxException {

		
		HttpTagResponse resp = null;
		try {

			// Resets the start time so the logged duration covers only this request, not the
			// attribute checks done in doStartTag.
			startTime = System.currentTimeMillis();
			HttpResponse con = createConnection(retry);
			int statusCode = con.getStatusLine().getStatusCode();
			StringBuilder htlInfo = new StringBuilder();
			htlInfo.append("HTTP request completed  {Status Code=");
			htlInfo.append(statusCode);
			htlInfo.append(" ,Time taken=");
			htlInfo.append(System.currentTimeMillis() - startTime);
			htlInfo.append(" ms}");
			if(_logFlag){
			httpTagLog.info(htlInfo.toString());
			}
			switch (statusCode) {
				case HttpURLConnection.HTTP_MULT_CHOICE: // 300 Multiple Choice
					if (throwonerror)
						throw new HttpTagMultChoiceException();
					break;
				case HttpURLConnection.HTTP_MOVED_PERM : // 301 Moved Permanently
					if (throwonerror)
						throw new HttpTagMovedPermException();
					break;
				case HttpURLConnection.HTTP_MOVED_TEMP : // 302 Moved Temporarily
					if (throwonerror)
						throw new HttpTagMovedTempException();
					break;
				case HttpURLConnection.HTTP_SEE_OTHER  : // 303 See Other
					if (throwonerror)
						throw new HttpTagSeeOtherException();
					break;
				case HttpURLConnection.HTTP_NOT_MODIFIED : // 304 Not Modified
					if (throwonerror)
						throw new HttpTagNotModifiedException();
					break;
				case HttpURLConnection.HTTP_USE_PROXY 	   : // 305 Unused (was Use Proxy)
					if (throwonerror)
						throw new HttpTagUseProxyException();
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST    : // 400 Bad Request
					if (throwonerror)
						throw new HttpTagBadRequestException();
					break;
				case HttpURLConnection.HTTP_PAYMENT_REQUIRED : // 402 Payment Required
					if (throwonerror)
						throw new HttpTagPaymentRequiredException();
					break;
				case HttpURLConnection.HTTP_FORBIDDEN :  // 403 Forbidden
					if (throwonerror)
						throw new HttpTagForbiddenException();
					break;
				case HttpURLConnection.HTTP_NOT_FOUND :  // 404 Not Found
					if (throwonerror)
						throw new HttpTagNotFoundException();
					break;
				case HttpURLConnection.HTTP_NOT_ACCEPTABLE :// 406 Not Acceptable
					if (throwonerror)
						throw new HttpTagNotAcceptableException();
					break;
				case HttpURLConnection.HTTP_PROXY_AUTH      : // 407 Proxy Authentication Required
					if (throwonerror)
						throw new HttpTagAuthenticationRequiredException();
					break;
				case HttpURLConnection.HTTP_CONFLICT        : // 409 Conflict
					if (throwonerror)
						throw new HttpTagConflictException();
					break;
				case HttpURLConnection.HTTP_GONE            : // 410 Gone
					if (throwonerror)
						throw new HttpTagGoneException();
					break;
				case HttpURLConnection.HTTP_LENGTH_REQUIRED : // 411 (Length) Required
					if (throwonerror)
						throw new  HttpTagLengthRequiredException();
					break;
				case HttpURLConnection.HTTP_PRECON_FAILED   : // 412 Precondition Failed
					if (throwonerror)
						throw new HttpTagPreconFailedException();
					break;
				case HttpURLConnection.HTTP_ENTITY_TOO_LARGE :// 413 Request Entity Too Large
					if (throwonerror)
						throw new HttpTagReqEntTooLargeException();
					break;
				case HttpURLConnection.HTTP_REQ_TOO_LONG : // 414 Request URL Too Large.
					if (throwonerror)
						throw new HttpTagReqURLTooLargeException();
					break;
				case HttpURLConnection.HTTP_UNSUPPORTED_TYPE : // 415 Unsupported Media Type
					if (throwonerror)
						throw new HttpTagUnsupportedTypeException();
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR  : // 500 Server Error
					if (throwonerror)
						throw new HttpTagServerErrorException();
					break;
				case HttpURLConnection.HTTP_NOT_IMPLEMENTED : // 501 Not Implemented
					if (throwonerror)
						throw new HttpTagNotImplException();
					break;
				case HttpURLConnection.HTTP_BAD_GATEWAY     : // 502 Bad Gateway
					if (throwonerror)
						throw new HttpTagBadGatewayException();
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE     : // 503 Service Unavailable
					if (throwonerror)
						throw new HttpTagUnavaliableException();
					break;
				case HttpURLConnection.HTTP_VERSION         : // 505 HTTP Version Not Supported
					if (throwonerror)
						throw new HttpTagVersionException();
					break;
			}
			
			// Headers are read before the body, and the request timeout is checked between the
			// stages so a slow reply can stop the page.
			resp = createResponse(con);
			checkTimeout();
			getUrlContents(con,resp);
			checkTimeout();
		}
		catch (InterruptedIOException ioe) {
			// Connect and socket timeouts surface as InterruptedIOException and are reported with
			// the 408 status text.
			error_status_code = "408 Request Time-out";
			if (throwonerror)
				throw new RequestTimedOutException("cfhttp");
			error_content = "Connection Timeout";
		}
		catch (UnknownHostException ex) {
			error_status_code = "Connection Failure.  Status code unavailable.";
			error_details = "Unknown host: " + ex.getMessage();
			if (throwonerror)
				throw new HttpConnectionFailureException();
			error_content = "Connection Failure";
		}
		catch (ConnectException e) {
			error_status_code = "Connection Failure.  Status code unavailable.";
			error_details = "Connect Exception: " + e.getMessage();
			if (throwonerror)
				throw new HttpConnectionFailureException();
			error_content = "Connection Failure";
		}
		catch (QueryFunction.QueryColumnNameException e) {
			throw new QueryFunction.QueryColumnNameException( e.col_name );
		}
		catch ( MissingHttpParamException e ) {
			throw new MissingHttpParamException();
		}
		
		catch ( SQLException e ) {
			throw new InvalidColumnsException();
		}
		catch (IOException e) {
			error_status_code = "Connection Failure.  Status code unavailable.";
			error_details = "I/O Exception: " + e.getMessage();
			if (throwonerror)
				throw new HttpConnectionFailureException();
			error_content = "Connection Failure";
		}
		catch (IllegalArgumentException e) {
			error_status_code = "Connection Failure.  Status code unavailable.";
			error_details = "Illegal Argument: " + e.getMessage();
			if (throwonerror)
				throw new HttpConnectionFailureException();
			error_content = "Connection Failure";
		}
		catch (MalformedPatternException e) {
			error_status_code = "Connection Failure.  Status code unavailable.";
			error_details =  "Bad regular expression: " + e.getMessage();
			if (throwonerror)
				throw new HttpConnectionFailureException();
			error_content = "Connection Failure";
		}
		finally {
			// Runs on every path, so the client built in createConnection is closed even when an
			// exception propagates.
			closeClient();
		}

		// When createResponse never ran, or stored nothing, the error fields become the whole
		// response. For example, an unknown host leaves resp null, so the new response gets
		// content "Connection Failure", the status-unavailable text and the "Unknown host: ..."
		// detail.
		if (resp == null) {
			resp = new HttpTagResponse();
		}
		if (resp.content == null && resp.mimetype == null && resp.charset == null && resp.rawheader == null) {
			resp.setAll(error_content, error_status_code, error_details);
		}

		if (resp.charset == null) {
			resp.charset = "";  // just to be sure charset is not null
		}
		if (resp.content == null) {
			resp.content = error_content;
		}
		return resp;
	}

	/**
	 * Errors while closing are ignored. lastClient is cleared, so a second call does nothing.
	 */
	private void closeClient() {
		if (lastClient != null) {
			try {
				lastClient.close();
			} catch (IOException e) {
			}
			lastClient = null;
		}
	}

	/**
	 * Runs the request and publishes the result as a StructBean under the result name, or under
	 * CFHTTP when none was given. If debugging is on, it then passes the timing and call-site
	 * stack to the debugger. A URISyntaxException is only logged, so no variable is set and the
	 * page continues.
	 */
	public int doEndTag() throws JspException
	{	
		checkTimeout();
		try {
			HttpTagResponse resp = 	connHelper(true);
			checkTimeout();
			if ((result != null) && (result.length() > 0)) {
				pageContext.setAttribute(result, new StructBean(resp));
			}
			else {
				pageContext.setAttribute("CFHTTP", new StructBean(resp));
			}

			DebuggingService debuggingService = ServiceFactory.getDebuggingService();

			if(debuggingService.getDebugger() != null && debuggingService.isEnabled()){
				debuggingService.getDebugger().http( url, resp, loc, startTime, System.currentTimeMillis()); 							
			}
			onTagEnd();
		} catch(URISyntaxException e) {
			httpTagLog.error(e);
		}
		return EVAL_PAGE;
	}
	
/**
 * Run an cfhttp call (similar as doStartTag + doEndTag)
 * Result available from returned HttpTagResponse or variable
 * @return the response of the call
 * @throws JspException
 */
public HttpTagResponse runCall() throws JspException, URISyntaxException{
		return connHelper(false);
	}
	
/**
 * Must be set before a POST; createConnection checks it and createConnection clears it after
 * sending.
 */
public void setHttpParam(boolean value){
		HttpParam = value;
  }
	
	/**
	 * Appends key=value, with '&' between pairs. Only the value is URL-encoded, in charset when
	 * one is set. For example, ('q','a b') then ('n','1') gives "q=", the encoded value, then
	 * "&n=1".
	 */
	protected void setQueryString( String key, String value ) {
		if ( query_string == null )
			query_string = new StringBuffer();
		else
			query_string.append('&');
		query_string.append(key);
		query_string.append('=');
		try {
			query_string.append(charset == null || charset.length() == 0 ?
											URLEncoder.encode(value, true) :
											URLEncoder.encode(value,charset,true) );
		}
		catch (UnsupportedEncodingException uee ) {
			throw new InvalidCharacterEncodingException(uee.getMessage());
		}
	}
	
	/**
	 * Returns the live buffer, or null when no query param was added.
	 */
	protected StringBuffer getQueryString() {
		return query_string;
	}
	
	/**
	 * Registers a file to upload; getFormFileData reads its bytes later. For PUT the file becomes
	 * the raw body, and its MIME type, taken from the servlet context when not given, goes into
	 * Content-Type. For other methods a multipart section header is built and bMultipart is
	 * switched on. Throws InvalidHttpParamException if an XML or raw body is already set.
	 */
	protected void setFileName( String name, String file, String mimeType )  {
		if ( !(bXMLData || bBodyData) ) {
			bContentParam = true;
			
			ByteArrayOutputStream form_file_data = new ByteArrayOutputStream(256);
			
			FileDataInfo mInfo = new FileDataInfo("File",name,form_file_data,file);
			fileDataInfoArray.add(mInfo);
			//Setting the content type from the file Name
			if ( mimeType == null)
				mimeType = pageContext.getServletContext().getMimeType( file );
			if ( method.equalsIgnoreCase("PUT") ) {
				if ( mimeType != null )
					setHeader(CONTENT_TYPE,mimeType);
			}
			else {
				bMultipart = true;
				// The section header is "--sep" CRLF, then Content-Disposition with the field name
				// and filename, an optional Content-Type line, and a blank line. getFormFileData
				// appends the file bytes and a trailing CRLF.
				String cdHeader = "--" + sep + "\r\n"
					+ "Content-Disposition: form-data; name=\"";
				// The part names the file alone, not the folder it is read from.
				String fileName = new File(file).getName();
                try {
                    form_file_data.write(cdHeader.getBytes(charset),0,cdHeader.getBytes(charset).length);
    				form_file_data.write(name.getBytes(charset), 0, name.getBytes(charset).length);
    				form_file_data.write("\"; filename=\"".getBytes(charset),0, "\"; filename=\"".getBytes(charset).length);
    				form_file_data.write(fileName.getBytes(charset),0,fileName.getBytes(charset).length);
                } catch (UnsupportedEncodingException e) {
                    form_file_data.write(cdHeader.getBytes(),0,cdHeader.getBytes().length);
                    form_file_data.write(name.getBytes(), 0, name.getBytes().length);
                    form_file_data.write("\"; filename=\"".getBytes(),0, "\"; filename=\"".getBytes().length);
                    form_file_data.write(fileName.getBytes(),0,fileName.getBytes().length);
                }
				form_file_data.write("\"\r\n".getBytes(),0,"\"\r\n".getBytes().length);
				if ( mimeType != null ) {
					String ct = CONTENT_TYPE + ": " + mimeType + "\r\n";
					form_file_data.write(ct.getBytes(),0,ct.length());
				}
				form_file_data.write("\r\n".getBytes(),0,2);
			}
		}
		else {
			throw new InvalidHttpParamException();
		}
	}

	
	/**
	 * Adds a form field. For GET it goes to the query string. For POST, PUT, PATCH and DELETE it
	 * is stored twice: as a multipart section in fileDataInfoArray and as a URL-encoded pair in
	 * form_data. createConnection sends the multipart parts when bMultipart is set and form_data
	 * otherwise. Any other method drops the field.
	 */
	protected void setFormData( String key, String value, boolean encode ) {
		if ( !(bXMLData || bBodyData) ) {
			bContentParam = true;
			
			if ("GET".equalsIgnoreCase(method)){
				setQueryString(key,value);
			}
			else if (unsafeMethods.contains(method.toUpperCase())) {
				
				ByteArrayOutputStream form_file_data = new ByteArrayOutputStream(value.length() + 60);
				
				
				FileDataInfo mInfo = new FileDataInfo("FormField",name,form_file_data,null);
				fileDataInfoArray.add(mInfo);
				
				if ( form_data == null )
					form_data = new StringBuffer();
				else
					form_data.append('&');
				try {
					// Each field section declares text/plain with the current charset, and the
					// value bytes are written in that charset, ending with CRLF.
					String cdHeader = "--" + sep + "\r\n"
						+ "Content-Disposition: form-data; name=\""
						+ key + "\"\r\n"
						+ CONTENT_TYPE + ": text/plain; charset=" + charset + "\r\n"
						+ "\r\n";
                    
                    try {
						form_file_data.write(cdHeader.getBytes(charset),0,cdHeader.getBytes(charset).length);
						form_file_data.write(value.getBytes(charset),0,value.getBytes(charset).length);
					} catch(UnsupportedEncodingException e) {
						form_file_data.write(cdHeader.getBytes(),0,cdHeader.getBytes().length);
						form_file_data.write(value.getBytes(),0,value.getBytes().length);
					}
					
					form_file_data.write("\r\n".getBytes(),0,"\r\n".getBytes().length);
										
					// When encode is false, the key and value are appended exactly as given.
					if ( encode )
						form_data.append(charset == null ||
										charset.length() == 0 ?
										URLEncoder.encode(key) :
										URLEncoder.encode(key,charset));
					else
						form_data.append(key);
					form_data.append('=');
					if ( encode )
						form_data.append(charset == null ||
										charset.length() == 0 ?
										URLEncoder.encode(value) :
										URLEncoder.encode(value,charset));
					else
						form_data.append(value);
					
				}
				catch (UnsupportedEncodingException uee) {
					throw new InvalidCharacterEncodingException(uee.getMessage());
				}

			}
		}
		else {
			throw new InvalidHttpParamException();
		}
	}

	/**
	 * Adds "key=value" to the Cookie header; setHeader joins several cookies with ';'. For
	 * example, a=1 then b=2 gives "a=1;b=2".
	 */
	protected void setCookie( String key, String value, boolean encoded ) {
		if ( encoded )
			value = URLEncoder.encode(value);
		
		setHeader("Cookie", key+"="+value);
	}

	/**
	 * Sends a CGI param as a request header, URL-encoding the value in the current charset when
	 * encode is true.
	 */
	protected void setCGI( String key, String value, boolean encode ) {
		setHeader( key, value, encode );
	}

	/**
	 * Only one raw body is allowed. A second XML or body call throws DuplicateHttpParamException,
	 * and a call after form fields or files throws InvalidHttpParamException.
	 */
	protected void setXMLData( String data ) {
		if (!(bXMLData|| bBodyData))
		{
			if ( !bContentParam )
			{
				bXMLData = true;
				xml_data = data;
			}
			else
				throw new InvalidHttpParamException();
		}
		else
			throw new DuplicateHttpParamException();
	}

	/**
	 * Strings and other values are turned into bytes in the charset in effect at the time of the
	 * call; byte arrays are kept as they are. It follows the same exclusivity rules as setXMLData.
	 */
	protected void setBody( Object body ) throws UnsupportedEncodingException
	{
		if (!(bXMLData || bBodyData))
		{
			if ( !bContentParam ) 
			{
				bBodyData = true;
				if ( body instanceof String )
					body_data = ((String) body).getBytes(charset);
				else if ( body instanceof byte[] )
					body_data = (byte[]) body;
				else 
				{
					body_data = Cast._String(body).getBytes(charset);
				}
			}
			else
				throw new InvalidHttpParamException();
		}
		else
			throw new DuplicateHttpParamException();
	}

	protected void setHeaderParam(String key, String value) {
		setHeader(key, value, false);
	}

	protected void setHeader(String key, String value) {
		setHeader(key, value, false);
	}

	
	/**
	 * Content-Length is silently dropped, and any casing of Content-Type is stored under the
	 * canonical key so later containsKey checks find it. A value for an existing key is appended:
	 * Accept a then b gives "a,b", while Cookie uses ';'. Other names are case-sensitive keys, so
	 * accept and Accept stay separate.
	 */
	private void setHeader(String key, String value, boolean encode)
	{
		// Disallowing content-length header.
		if (key.equalsIgnoreCase("content-length") )
			return;
		if (key.equalsIgnoreCase(CONTENT_TYPE))
		{
			key = CONTENT_TYPE;
		}
		String delimiter = ",";
		if ( header_data == null )
			header_data = new Hashtable();

		if ( encode ) {
			try {
				value = charset == null || charset.length() == 0 ?
									URLEncoder.encode(value) :
									URLEncoder.encode(value,charset);
			}
			catch ( UnsupportedEncodingException uee ) {
                throw new InvalidCharacterEncodingException(uee.getMessage());
			}
		}
		
		if ( key.equalsIgnoreCase("Cookie"))
			delimiter = ";";

		if ( header_data.containsKey(key) ) {
			value = (String) header_data.get(key) + delimiter + value;
		}

		header_data.put(key,value);
	}

	/**
	 * Builds and sends the request. The order matters: the query is added to url, the scheme and
	 * port are normalised, headers are collected into header_data, and the body bytes are chosen.
	 * Only then is header_data copied into request headers, so every setHeader call must come
	 * before that copy. After sending, the parameter fields are cleared so a later call starts
	 * empty.
	 */
	protected HttpResponse createConnection( boolean retry ) throws IOException, URISyntaxException {

		boolean isHTTPs = false;
		// The query string is appended before any scheme or port rewriting. Later steps search for
		// ":" and "/" after the authority, and must see the full URL. A URL with a query of its
		// own gets the params after an "&".
		if (query_string != null)
			url = url + (url.indexOf('?') == -1 ? "?" : "&") + query_string.toString();
		if (!(url.startsWith("http://") || url.indexOf("://") != -1))
			url = "http://" + url;
		if (url.startsWith("https://")) {
			isHTTPs = true;
			int specstart = url.indexOf("://") + 3;
			if (url.indexOf(":", specstart) == -1) {
				if (port == DEF_PORT)
					port = DEF_HTTPS_PORT;
				int index = url.indexOf("/", specstart);
				
				if (index != -1 && port != DEF_HTTPS_PORT )
					url = url.substring(0, index) + ":" + port + url.substring(index, url.length());
			}
		} 
		checkTimeout();
		int specstart = url.indexOf("://") + 3;
    if (url.indexOf("]") != -1)//IPv6 address check
      specstart = url.indexOf("]") + 1;
		if (url.indexOf(":", specstart) == -1) {
			int index = url.indexOf("/", specstart);
			if(index != -1 && ((!isHTTPs && port!=DEF_PORT) || (isHTTPs && port!=DEF_HTTPS_PORT))) url = url.substring(0, index) + ":" + port + url.substring(index, url.length());
		}

		if (method.equalsIgnoreCase("POST") && ! HttpParam)
			throw new MissingHttpParamException();
		
		HttpClientBuilder httpBuilder = HttpClientBuilder.create();
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		
		// NTLM requests keep the client's default redirect handling. All others use this strategy:
		// it follows nothing when redirect is false, follows 301 and 307 only for GET and HEAD,
		// follows 302 for methods in redirectMethods that have a Location header, and always
		// follows 303.
		if (!authType.equals(NTLM_AUTH)) {
			httpBuilder.setRedirectStrategy(new DefaultRedirectStrategy() {
				public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
						throws ProtocolException {
					if (response == null) {
						throw new IllegalArgumentException("HTTP response may not be null");
					}

					if(!redirect)
						return false;

					int statusCode = response.getStatusLine().getStatusCode();
					String method = request.getRequestLine().getMethod();
					Header locationHeader = response.getFirstHeader("location");
					switch (statusCode) {
						case HttpStatus.SC_MOVED_PERMANENTLY:
						case HttpStatus.SC_TEMPORARY_REDIRECT:
							return method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD");
						case HttpStatus.SC_MOVED_TEMPORARILY:
							return isRedirectable(method)
									&& locationHeader != null;
						case HttpStatus.SC_SEE_OTHER:
							return true;
						default:
							return false;
					}
				}

				protected boolean isRedirectable(String method) {
					return redirectMethods.contains(method.toUpperCase());
				}
			});
		}
		
			// The client keeps no server cookies, and non-NTLM requests ask the server to close
			// the connection after the reply.
			requestConfigBuilder.setCookieSpec(CookieSpecs.IGNORE_COOKIES);
			if(!authType.equals(NTLM_AUTH))
				setHeader(CONNECTION,CLOSE);
			
			// getTimeout supplies both the connect and the socket timeout; a result of 0 leaves
			// the client's defaults.
			if( getTimeout() > 0 ){
				
				requestConfigBuilder.setConnectTimeout(getTimeout()).setSocketTimeout(getTimeout());
			}
			
			checkTimeout();
		if(disableDeflate){
			setHeader(ACCEPT_ENCODING,DEFLATE_Q_0);	
			setHeader(TE,DEFLATE_Q_0);	
		}

		// Preemptive Basic header built from user:password in the current charset. For example,
		// "u:p" gives "Basic dTpw". It is only added when both values are non-null.
		if ( authType.equals(BASIC_AUTH) && username != null && password != null ) {
			setHeader(AUTHORIZATION,"Basic " + Base64Encoder.encode((username + ":" + password).getBytes(charset)));
		}
		
		// The client certificate is a PKCS12 file opened with clientcertPassword, and the
		// resulting SSL context becomes the client's socket factory for https.
		if (clientcert != null) {
			int certPort =DEF_HTTPS_PORT;
			if (port == DEF_PORT) {
				certPort = DEF_HTTPS_PORT;
			} else {
				certPort = port;
			}
			SSLConnectionSocketFactory sslf = new SSLConnectionSocketFactory(getSSLContext(new File(clientcert),clientcertPassword));
			httpBuilder.setSSLSocketFactory(sslf);
		}
		// Falls back to the JVM proxy settings. A missing http.proxyPort property gives port 0.
		if(proxyserver == null && systemProxyIsSet){
			proxyserver = System.getProperty("http.proxyHost");
			proxyport = Integer.valueOf((System.getProperty("http.proxyPort")!=null)?System.getProperty("http.proxyPort"):"0");


		}
		if (proxyserver!=null && proxyserver.trim().length() != 0) {
			HttpHost proxy = new HttpHost(proxyserver, proxyport);
			requestConfigBuilder.setProxy(proxy);
		}
		
		// Proxy credentials default to the system properties when no proxy user was given. The
		// Basic proxy header encodes user:password, or just the user when the password is null.
		if(proxyserver!=null || systemProxyIsSet){
			if(StringUtils.isBlank(proxyUser)){
				proxyUser = System.getProperty("http.proxyUser");
				proxyPassword = System.getProperty("http.proxyPassword");
			}
			if(StringUtils.isNotBlank(proxyUser)){
				String auth = proxyPassword == null ? proxyUser : proxyUser + ":" + proxyPassword ;
				setHeader(PROXY_AUTHORIZATION,"Basic "+ Base64Encoder.encode(auth.getBytes(charset)));
			}
		}

		if ( ! (( header_data != null && header_data.containsKey(USER_AGENT)) || 
					 useragent == null || useragent.length() <= 0) ) {
			setHeader(USER_AGENT, useragent);
		}
		byte[] data_bytes = null;
		// Body precedence: multipart parts, then URL-encoded form fields, then XML, then the raw
		// body, then plain file bytes. Only the first case that applies is used.
		if (bMultipart) {
			if ((fileDataInfoArray != null) && (fileDataInfoArray.size() > 0)) {
				// Every part ends with its CRLF already.
				sFileEnd = "--" + sep + "--\r\n";
				// The closing boundary goes after all parts, so the body is the sections followed
				// by "--sep--" and CRLF.
				data_bytes = getFormFileData(sFileEnd.getBytes());
				String mimeType = "multipart/"+multipartSubtype;
				setHeader(CONTENT_TYPE, mimeType
					+ "; boundary=" + sep);
			}
		}
		else if (form_data != null) {
			data_bytes = form_data.toString().getBytes(charset);
			// A Content-Type set by a header param is kept; otherwise the URL-encoded form type is
			// set.
			if (! header_data.containsKey(CONTENT_TYPE))
				setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
		}
		else if (bXMLData) {
			if (xml_data != null) {
				data_bytes = xml_data.getBytes(charset);
				if (! header_data.containsKey(CONTENT_TYPE))
					setHeader(CONTENT_TYPE, "text/xml; charset=" + charset);
			}
		}
		else if (bBodyData) {
			if (body_data != null) {
				data_bytes = body_data;
			}
		}
		else if ((fileDataInfoArray != null) && (fileDataInfoArray.size() > 0)) {
			data_bytes = getFormFileData(null);
		}

		ByteArrayEntity bytedata;
		// Methods without a body never receive this entity; the empty array only keeps bytedata
		// non-null.
		if(data_bytes != null){
			bytedata = new ByteArrayEntity(data_bytes);
		} else {
			byte[] emptyBytes = new byte[0];
			bytedata = new ByteArrayEntity(emptyBytes);
		}
					
		Vector requestHeaderV = new Vector();
					
		if(header_data != null) {
								
			Enumeration e = header_data.keys();
				
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				// Content-Type is not sent for GET requests
				if(key.equalsIgnoreCase(CONTENT_TYPE) && this.method.equalsIgnoreCase("GET")) continue;
				String valueaAtKey = (String)header_data.get(key);
				BasicHeader temp = new BasicHeader(key,valueaAtKey);
				
				requestHeaderV.add(temp);
			} 
		}

		BasicHeader requestHeader[] = (BasicHeader[]) requestHeaderV.toArray(new BasicHeader[requestHeaderV.size()]);
		HttpResponse response = null;
		CloseableHttpClient httpClient;


		// A URL carrying a query built by setQueryString is used as is, since its values are
		// already encoded. Otherwise it is first passed through URLEncoder.encodeURLQueryString.
		URL u = new URL(query_string != null?url:URLEncoder.encodeURLQueryString(url));
		// if u.getDefaultPort() is specified in the url it get's dropped
		if(u.getPort() == u.getDefaultPort()){
			try {
				url = url.replace(u.getHost()+":"+u.getPort(), u.getHost());
				u = new URL(query_string != null?url:URLEncoder.encodeURLQueryString(url));
			} catch (Exception e) {
			}
                }		


			String urlString = u.toExternalForm();
			StringBuilder htlInfo = new StringBuilder();
			htlInfo.append("Starting HTTP request {URL='");
			htlInfo.append(url);
			htlInfo.append("', method='");
			htlInfo.append(method);
			htlInfo.append("'}");
			if(_logFlag){
			httpTagLog.info(htlInfo.toString());
			}

			HttpClientContext context = null;
			// NTLM credentials apply to any host and realm, and travel in the execution context.
			if (authType.equals(NTLM_AUTH) && (username != null) && (password != null)) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(
						AuthScope.ANY,
						new NTCredentials(username, password, workstation, domain));
				context = HttpClientContext.create();
      	context.setCredentialsProvider(credsProvider);
             }
			// When the proxy server, user and password are all present, a new context with proxy
			// credentials replaces the one built just above.
			if(proxyserver!=null && proxyUser!=null && proxyPassword!=null){
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(proxyUser, proxyPassword));
				context = HttpClientContext.create();
				context.setCredentialsProvider(credsProvider);
			}
			// useSystemProperties lets JVM properties configure the client for anything not set
			// explicitly here.
			httpClient = httpBuilder.setDefaultRequestConfig(requestConfigBuilder.build()).useSystemProperties().build();
			lastClient = httpClient;
			// A method not in this chain is an invalid method attribute.
			if (method.equalsIgnoreCase("GET")) {
				HttpGet httpget = new HttpGet(urlString);
				httpget.setHeaders(requestHeader);
				response = httpClient.execute(httpget, context);
			}
			else if (method.equalsIgnoreCase("POST")) {
				HttpPost httppost = new HttpPost(urlString);
				httppost.setHeaders(requestHeader);
				httppost.setEntity(bytedata);
				response = httpClient.execute(httppost, context);
			}
			else if (method.equalsIgnoreCase("HEAD")) {
				HttpHead httphead = new HttpHead(urlString);
				httphead.setHeaders(requestHeader);
				response = httpClient.execute(httphead, context);
			}
			else if (method.equalsIgnoreCase("DELETE")) {
					HttpDelete httpdelete = new HttpDelete(urlString); 
					httpdelete.setHeaders(requestHeader);
					response = httpClient.execute(httpdelete, context);
			}
			else if (method.equalsIgnoreCase("PUT")) {
				HttpPut httpput = new HttpPut(urlString);
				httpput.setHeaders(requestHeader);
				httpput.setEntity(bytedata);
				response = httpClient.execute(httpput, context);
			}
			else if (method.equalsIgnoreCase("OPTIONS")) {
				HttpOptions httpoptions = new HttpOptions(urlString);
				httpoptions.setHeaders(requestHeader);
				response = httpClient.execute(httpoptions, context);
			}
			else if (method.equalsIgnoreCase("TRACE")) {
				HttpTrace httptrace = new HttpTrace(urlString);
				httptrace.setHeaders(requestHeader);
				response = httpClient.execute(httptrace, context);
			}
			else if(method.equalsIgnoreCase("PATCH")){
				HttpPatch httpPatch = new HttpPatch(urlString);
				httpPatch.setHeaders(requestHeader);
				httpPatch.setEntity(bytedata);
				response = httpClient.execute(httpPatch, context);
			}
			else {
				throw new IllegalAttributeValueException("CFHTTP", "METHOD", method);
			}

			// The entity is wrapped in a decompressing entity for each gzip or deflate element in
			// Content-Encoding, so getUrlContents reads plain bytes.
			if(response != null) {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
		  		Header ceheader = entity.getContentEncoding();
		  		if (ceheader != null) {
            HeaderElement[] codecs = ceheader.getElements();
            for (int i = 0; i < codecs.length; i++) {
			  			if (codecs[i].getName().equalsIgnoreCase("gzip")) {
				  			response.setEntity(new GzipDecompressingEntity(response.getEntity()));
			  			}
			  			if (codecs[i].getName().equalsIgnoreCase("deflate")) {
	              response.setEntity(new DeflateDecompressingEntity(response.getEntity()));
              }
            }
		  		}
        }
    	}
    	// Clears the parameter state so a reused object does not resend it. url keeps its
    	// rewritten form.
    	checkTimeout();
		//clean up before exit
		HttpParam						= false;
		bContentParam				= false;
		bXMLData 						= false;
		bMultipart					= false;
		bBodyData						= false;
		form_data            = null;
		query_string         = null;
		header_data          = null;
		body_data            = null;

		fileDataInfoArray.removeAll(fileDataInfoArray);
		fileDataInfoArray			=	new ArrayList();
		return response;
	}

	/**
	 * Returns the smaller of the tag timeout and the request timeout (seconds times 1000) when
	 * both are positive, either one when only it is positive, and 0 otherwise. For example, a tag
	 * timeout of 10000 ms and a request timeout of 5 s give 5000. With no pageContext and a tag
	 * timeout set, the tag timeout alone is returned.
	 */
	private int getTimeout() {
		long ret = 0;
		long requestTimeout = RequestMonitor.getRequestTimeout() * 1000L;
		if (timeout > 0) {
			ret = timeout;
			if (requestTimeout > 0) {
				ret = Math.min(timeout, requestTimeout);
			}
		} else if (requestTimeout > 0) {
			ret = requestTimeout;
		}

		// if timeout attr was specified and no page context
		if (pageContext == null && timeout > 0) {
			ret = timeout;
		}

		return (int) ret;
	}
	/**
	 * The status string reads like "200 OK". charset comes from the Content-Type charset parameter
	 * and stays null if absent. The base type drops the parameters, so "text/html; charset=UTF-8"
	 * gives mimetype text/html and charset UTF-8. The headers struct also gets Http_Version,
	 * Status_Code and Explanation entries.
	 */
	protected HttpTagResponse createResponse(HttpResponse httpResponse)
			throws IOException {
		HttpTagResponse res = new HttpTagResponse();
		res.statuscode = httpResponse.getStatusLine().getStatusCode() + " "
				+ httpResponse.getStatusLine().getReasonPhrase();
		String mimeType = null;
			if (httpResponse.getFirstHeader("content-type") != null){
			mimeType = httpResponse.getFirstHeader("content-type").getValue();
			}
		if (mimeType != null) {
			try {
				MimeType mimeTypeObj = new MimeType(mimeType);
				res.charset = mimeTypeObj.getParameter("charset");
				res.mimetype = mimeTypeObj.getBaseType();
			} catch (MimeTypeParseException e) {
				res.mimetype = STR_MIMETYPE;
			}
		}
		else {

			res.mimetype = STR_MIMETYPE;
		}
		res.putRawHeader(httpResponse.getStatusLine().getProtocolVersion().toString() + " "
				+ httpResponse.getStatusLine().getStatusCode() + " "
				+ httpResponse.getStatusLine().getReasonPhrase());
		res.setHeader("Http_Version", httpResponse.getStatusLine().getProtocolVersion().toString());
		res.setHeader("Status_Code", Integer.toString(httpResponse.getStatusLine().getStatusCode()));
		res.setHeader("Explanation", httpResponse.getStatusLine().getReasonPhrase());
		HeaderIterator iterator = httpResponse.headerIterator();
		while(iterator.hasNext()){
			Header temp = (Header)iterator.next();
			res.setHeader( temp.getName(), temp.getValue());
			res.putRawHeader(temp.getName(),(String) temp.getValue());
		}
		
		return res;
	}

	/**
	 * Copies the body into memory, or into the file named by path and file, and then sets
	 * res.content from what was read.
	 */
	protected void getUrlContents(HttpResponse httpResponse, HttpTagResponse res) throws
	MalformedPatternException, SQLException, IOException{

		// A reply without an entity gets an empty one, so the stream code below needs no special
		// case.
		if (httpResponse.getEntity() == null){
			byte[] emptyBytes = new byte[0];
			ByteArrayEntity emptyEntity = new ByteArrayEntity(emptyBytes);
			httpResponse.setEntity(emptyEntity);
		}
		BufferedInputStream in = new BufferedInputStream(httpResponse.getEntity().getContent());
		BufferedOutputStream out;
		ByteArrayOutputStream baos = null;
		if (path == null) {
			baos = new ByteArrayOutputStream();
			out = new BufferedOutputStream(baos);
		}
		else {
			if (file == null) {
				String revUrl=(new StringBuffer((url.indexOf("?foo=") == -1)?url:url.substring(0, url.indexOf("?foo=")) )).reverse().toString();
				String revfileString = (revUrl.substring(0,revUrl.indexOf('/')));
				if(revfileString.length() == 0) {
					revfileString = revUrl.substring(1,revUrl.indexOf('/',1));
				}
				file =new StringBuffer(revfileString).reverse().toString();
			} 
			
			out = new BufferedOutputStream(VFSFileFactory.getOutputStream(VFSFileFactory.getFileObject(path, file)));
		}
		
		int num;
		long length = -1;
		if(httpResponse.getEntity() != null){
			length = httpResponse.getEntity().getContentLength();
		}
		// -1 means the content length is unknown
		if (length == -1)
		{
			// Unknown length: copies in 4096-byte chunks until end of stream, checking the request
			// timeout before each write.
			byte[] buffer = new byte[4096];
			while ((num = in.read(buffer, 0, 4096)) != -1)
			{
				checkTimeout();
				out.write(buffer, 0, num);
			}
			in.close();
			out.flush();
			out.close();		
		}
		else /* we know the content length */
		{
			// Known length: reading stops at end of stream or once the counted bytes exceed
			// length. A chunk already read is still written whole.
			int count = 0;
			byte[] buffer = new byte[4096];
			while ((num = in.read(buffer, 0, 4096)) != -1 && count <= length)
			{
				count += num;
				checkTimeout();
				out.write(buffer, 0, num);
			}
			in.close();
			out.flush();
			out.close();	
				
		}
		// With a path set, the content is the fixed message. Otherwise YES gives bytes; NEVER or a
		// text type gives a decoded string, with URLs optionally resolved and a query stored under
		// name; AUTO with a non-text type gives bytes; and NO with a non-text type gives the
		// ByteArrayOutputStream itself.
		if (!isEmpty(path)) {
			res.content = DEF_FILECONTENT;
		}
		else {
			Object content;
			if (getAsBinary.equals("YES")) {
				content = baos.toByteArray();
			} else if (getAsBinary.equals("NEVER") || res.isText()) {
				String page = getResponseContent(res, baos);
			if (resolveurl)	{
					String resolveTo = url;
					page = resolver.resolve(page, resolveTo);
			}
			// A name attribute turns the decoded text into an HttpTable page variable. Given
			// columns override the header names after being split at commas.
			if ( ! STR_NOQUERYSPECIFIED.equals(name) ) {
					HttpTable table = new HttpTable();
				if (columns == null || columns.length() == 0)
					table.populate(page, delimiter, textqualifier, firstrowasheaders);
				else
						table.populate(page, delimiter,
														textqualifier, split(columns, ","), firstrowasheaders);
				pageContext.setAttribute(name,table);
			}
				content = page;
			} else if (getAsBinary.equals("AUTO")) {
				content = baos.toByteArray();
			} else {
				content = baos;
			}
			checkTimeout();
			res.content = content;
	}
	}
	
/**
 * The explicit attribute outranks the response header, which outranks the charset field. Since
 * that field starts as the runtime default, the byte-order-mark sniffing branch runs only when it
 * is empty too. For UTF-8 and UTF-16 a leading mark is skipped, with UTF-16 taking its byte order
 * from the mark. Without a mark, the chosen charset decodes the whole array.
 */
private String getResponseContent(HttpTagResponse res, ByteArrayOutputStream baos)
			throws UnsupportedEncodingException {
		String page = null;
		String charsetToUse = null;
		// PRECDENCE FOR CHARSET , IF CHARSET ATTRIBUTE IS SPECIFIED USE THAT
		// ELSE , IF CHAREST FOUND IN RESPONSE HEADER CONTENT TYPE USE THAT
		// ELSE IF SPECIFIED IN default LOCALE.ENCODING
		if (charsetAttr != null && charsetAttr.length() > 0) {
			charsetToUse = charsetAttr;
		} else if (res.getCharset() != null) {
			charsetToUse = res.getCharset();
		} else if (charset != null && charset.length() > 0) {
			charsetToUse = charset;
		}

		byte[] byteContent = baos.toByteArray();
		if (charsetToUse != null) {
			if (charsetToUse.equalsIgnoreCase("utf8")
					|| charsetToUse.equalsIgnoreCase("utf-8")) {
				// if its UTF-8 remove the BOM characters from content.
				if (bytesStartWith(byteContent, BOMReader.UTF8_BOM))
					page = new String(byteContent, BOMReader.UTF8_BOM.length,
							(byteContent.length - BOMReader.UTF8_BOM.length), "UTF8");
			} else if (charsetToUse.equalsIgnoreCase("utf16")
					|| charsetToUse.equalsIgnoreCase("utf-16")) {
				if (bytesStartWith(byteContent, BOMReader.UTF16LE_BOM)) {
					page = new String(byteContent, BOMReader.UTF16LE_BOM.length,
							(byteContent.length - BOMReader.UTF16LE_BOM.length),
							"UnicodeLittleUnmarked");
				} else if (bytesStartWith(byteContent, BOMReader.UTF16BE_BOM)) {
					page = new String(byteContent, BOMReader.UTF16BE_BOM.length,
							(byteContent.length - BOMReader.UTF16BE_BOM.length),
							"UnicodeBigUnmarked");
				}
			}

			if (page == null) {
				page = new String(byteContent, charsetToUse);
			}
		} else {
			// Response content charset attribute is missing we follow below order
			// 1: look for the content encoding in the BOM bytes
			// 2: if not found use the default platform encoding.
			// i.e refer to BOMReader. for details
			if (bytesStartWith(byteContent, BOMReader.UTF8_BOM)) {
				page = new String(byteContent, BOMReader.UTF8_BOM.length,
						(byteContent.length - BOMReader.UTF8_BOM.length), "UTF8");
			} else if (bytesStartWith(byteContent, BOMReader.UTF16LE_BOM)) {
				page = new String(byteContent, BOMReader.UTF16LE_BOM.length,
						(byteContent.length - BOMReader.UTF16LE_BOM.length),
						"UnicodeLittleUnmarked");
			} else if (bytesStartWith(byteContent, BOMReader.UTF16BE_BOM)) {
				page = new String(byteContent, BOMReader.UTF16BE_BOM.length,
						(byteContent.length - BOMReader.UTF16BE_BOM.length),
						"UnicodeBigUnmarked");
			} else {
				page = new String(byteContent);
			}
		}
			
		return page;
	}

	/**
	 * Compares the leading bytes of the content with the given byte-order mark.
	 */
	private boolean bytesStartWith(byte[] byteContent, byte[] utf8Bom) {
		if (byteContent.length < BOMReader.UTF8_BOM.length) {
			return false;
		}
		for (int i = 0; i < utf8Bom.length; i++) {
			if (byteContent[i] != utf8Bom[i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Splits on any of the characters in sep, trims each token and skips empty ones. For example,
	 * "a, b,,c" gives a, b and c.
	 */
	protected static String[] split(String line, String sep) {
		if (sep == null)
			sep = ",";
		StringTokenizer st = new StringTokenizer(line, sep, false);
		int number = st.countTokens();
		ArrayList tokenList = new ArrayList(number);
		for (int i = 0; i < number; i++)
			tokenList.add(i, st.nextToken().trim());
		return (String[]) tokenList.toArray(new String[0]);
	}

	/**
	 * Throws when the page request has run past its limit. It is called between steps and inside
	 * read loops so long transfers stop early.
	 */
	public void checkTimeout() throws RequestTimedOutException {
		if (RequestMonitor.isRequestTimedOut()) {
			throw new RequestTimedOutException(tagNameFromClass());
		}
	}
	/**
	 * Makes two passes over the parts. The first converts each stream to a byte array in place and
	 * sums the sizes, file lengths and a CRLF per multipart file, so the buffer is sized once. The
	 * second writes the part bytes, the file contents in 8192-byte chunks, then appendData. For
	 * example, a 120-byte header, a 1000-byte file and a 30-byte end give 120 + 1000 + 2 + 30 =
	 * 1152.
	 */
	private byte[] getFormFileData(byte[] appendData)
	{
		if ((fileDataInfoArray == null) || (fileDataInfoArray.size() == 0))
		{
			return new byte[0];
		}
		int dataSize = (appendData != null) ? appendData.length : 0;
		Iterator it;
		byte[] newLineBytes = "\r\n".getBytes();
		for (it = fileDataInfoArray.iterator();it.hasNext();) {
			FileDataInfo fileData = (FileDataInfo) it.next();
			if ((fileData.value != null) && (fileData.value instanceof ByteArrayOutputStream)) {
				// Actually we have a ByteArrayOutputStream and will be calculating
				// dataSize from it. So its better we also replace the
				// ByteArrayOutputStream instance with its corresponding byte array,
				// so that it need not created again later in this
				// method.
				byte[] streamData = ((ByteArrayOutputStream)fileData.value).toByteArray();
				fileData.value = streamData;
				dataSize += streamData.length;
			}
			if (fileData.type.equals("File")) {
				File tmpFile = VFSFileFactory.getFileObject(fileData.file);
				dataSize += tmpFile.length();
				if (bMultipart) {
					dataSize += newLineBytes.length;
				}
			}
		}
		ByteArrayOutputStream fileDataOutStream = new CFByteArrayOutputStream(dataSize);
		String file = null;
		try {
			for (it = fileDataInfoArray.iterator();it.hasNext();) {
				FileDataInfo fileData = (FileDataInfo) it.next();
				file = fileData.file;
				if ((fileData.value != null) && (fileData.value instanceof byte[])) {
					fileDataOutStream.write((byte[]) fileData.value);
				}
				if (fileData.type.equals("File")) {
					checkTimeout();
					InputStream fis = VFSFileFactory.getInputStream(file);
					byFile = new byte[8192];
					int bytesRead = 0;
					while ((bytesRead = fis.read(byFile)) != -1) {
						fileDataOutStream.write(byFile,0,bytesRead);
					}
					fis.close();
					checkTimeout();
					if (bMultipart) {
						fileDataOutStream.write(newLineBytes);
					}
				}
			}
			// The closing boundary "--sep--\r\n" is passed in here so that it lands after
			// every part.
			if (appendData!=null) {
				fileDataOutStream.write(appendData);
			}
		}
		catch (FileNotFoundException e) {
			throw new HttpParamFileNotFoundException(file);
		}
		catch (IOException e) {
			throw new HttpParamIOException(file,e);
		}
		return fileDataOutStream.toByteArray();
	}
	
	private SSLSocketFactory getFactory(File pKeyFile, String pKeyPassword)
	{
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream keyInput = new FileInputStream(pKeyFile);
			keyStore.load(keyInput, pKeyPassword.toCharArray());
			keyInput.close();
			keyManagerFactory.init(keyStore, pKeyPassword.toCharArray());

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

			return context.getSocketFactory();
		}
		catch (Exception e){
			throw new HttpBadCertificateException(e);
		}
	}
	
	/**
	 * Loads the PKCS12 file with the password, which also unlocks the keys. When the default key
	 * manager algorithm is SunX509, the key store comes from that same provider. Trust managers
	 * are passed as null, so the platform defaults apply. Any failure, including a null password,
	 * becomes HttpBadCertificateException.
	 */
	private SSLContext getSSLContext(File pKeyFile, String pKeyPassword) {
		try {
			String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			KeyStore keyStore = null;
			if (keyManagerAlgorithm.equals("SunX509")) {
				keyStore = KeyStore.getInstance("PKCS12", keyManagerFactory.getProvider());
			} else {
				keyStore = KeyStore.getInstance("PKCS12");
			}
			InputStream keyInput = new FileInputStream(pKeyFile);
			keyStore.load(keyInput, pKeyPassword.toCharArray());
			keyInput.close();
			keyManagerFactory.init(keyStore, pKeyPassword.toCharArray());

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

			return context;
		} catch (Exception e) {
			throw new HttpBadCertificateException(e);
		}
	}

	/**
	 * parses the Compression attribute of cfhttp
	 * 
	 * parses the comma separated list of compression encoding stored in the Compression attribute and coordinates with methods that check for specific compressions before using them
	 */
	private void parseCompression() {
		if (compression != null && compression.length() > 0) {
			compressionEncodings = compression.split(",");

			if (compressionEncodings != null && compressionEncodings.length > 0) {

				for (String encoding : compressionEncodings) {
					if (encoding.equalsIgnoreCase("none")) {
						disableDeflate();
						break;
					} 
				}
			}
		}
	}
	
}
