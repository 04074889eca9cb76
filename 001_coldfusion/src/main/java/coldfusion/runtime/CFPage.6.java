package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.com.ComProxy;
import coldfusion.runtime.java.CFCDynamicProxy;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.lang.ObjectTag;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.util.RuntimeWrapper;
import coldfusion.wddx.Base64Encoder;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.Tag;

abstract public class CFPage extends CfJspPage {

	private static CFLocaleMgr cfLocaleMgr;
	private static WddxValidator wddxValidator = null;

	public static class InvalidPortException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String port;

		public InvalidPortException(String port) {
			this.port = port;
		}
	}
	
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
		return cflocale.GetJavaLocaleObj().getDisplayName(inCFLocale.GetJavaLocaleObj());
	}
	
    private Locale GetLocaleObj() {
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
		response.setLocale(newLocale);
		response.setHeader("Content-Language", newLocale.getLanguage() + "-" + newLocale.getCountry());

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
		return _Binary(string, charencoding);
	}

	public final String CharsetEncode(Object inputbytes,String charencoding){
		byte[] inputbinary;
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
		if ((className.trim().length() == 0))
			throw new ObjectTag.InvalidClassException();

		return ComponentProxyFactory.getProxy(className, pageContext, importList, null);
	}

	public final Object CreateObject(String type, String className) throws java.lang.ClassNotFoundException, Throwable {
		if (type.equalsIgnoreCase("COMPONENT")) {
			return CreateObject(className);
		} else {
			return CreateObject(type, className, null, null);
		}
	}

	public final Object CreateObject(String type, String className, Object thirdArg) throws java.lang.ClassNotFoundException, Throwable {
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
		if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET"))
			return CreateObject(type, className, contextOrPortName, serverOrLocale, null);
		else
		return CreateObject(type, className, contextOrPortName, serverOrLocale, "CREATE");
	}

	public final Object CreateObject(String type, String className, String contextOrPortName, String serverOrLocale, String actionOrPort) throws java.lang.ClassNotFoundException, Throwable {
		return CreateObject(type, className, contextOrPortName, serverOrLocale, actionOrPort, "tcp", false);
	}

	public final Object CreateObject(String type, String className, String contextOrPortName, String serverOrLocale, String actionOrPort, String protocol, boolean secure) throws java.lang.ClassNotFoundException, Throwable {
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

		properties.put("pageContext", pageContext);
		properties.put("importList", importList);

		if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
			DotNetService dotNetService = ServiceFactory.getDotNetService();
			String outputDir = dotNetService.getOutputDir();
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
		if(obj instanceof ComProxy){
			((ComProxy)obj).release();
		}
	}

	public static String DE(String input) {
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
		return GetBaseTagList(parent);
	}

	final public String GetBaseTagList(Tag parentTag) {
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
			if (thisvalue.indexOf('[')!=-1 && thisvalue.indexOf(']')!=-1)
			{
                validType = "urlipv6";
			}
		}
		try {
			CFTypeValidator validator = null;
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
			importString = Cast._String(obj);
		}
		catch (Exception ex){
			return false;
		}		
		WddxValidator validator = wddxValidator;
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
		if(o instanceof String)
		{
			return Base64Encoder.encode(_Binary((String)o, charset));
		}	
		else
			return Base64Encoder.encode(Cast._Binary(o));
	}
	
}
