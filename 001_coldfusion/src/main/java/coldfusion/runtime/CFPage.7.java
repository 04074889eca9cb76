package coldfusion.runtime;
import coldfusion.excel.ExcelInfo;
import coldfusion.filter.FusionContext;
import coldfusion.image.Image;
import coldfusion.image.ImageReader;
import coldfusion.image.ImageWriter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.MetricsService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.IniUtils;
import coldfusion.util.Utils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.ServiceProxy;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base class for all ColdFusion JSP pages
 */
public abstract class CFPage extends CfJspPage {
    
	public static class InvalidInputTypeException extends NeoException {}

	/**
	 * Carries the metric name as the caller supplied it.
	 */
	public static class InvalidMetricException extends ExpressionException {
		public String metric;

		InvalidMetricException(String metric) {
			this.metric = metric;
		}
	}

	/**
	 * Carries the string form of the value that could not be converted.
	 */
	public static class InvalidBinaryValueException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public String bVal;

		InvalidBinaryValueException(String bVal) {
			this.bVal = bVal;
		}
	}
    
    public final byte[] ToBinary(Object o) throws IOException, PDFException {
        // The same array is returned, so changes by the caller affect the original value.
        if (o instanceof byte[])
            return (byte[]) o;
        if (o instanceof PDFDocWrapper){
            // The document is deep-copied first, so getSourceAsByte works on the copy rather than
            // on the caller's document. The copy's password is used to read it.
            PDFDocWrapper newDoc = PDFDocWrapper.deepCopy((PDFDocWrapper)o, null);
            return (byte[]) new PDFDocOperation().getSourceAsByte(newDoc, newDoc.getPassword());
        }
        if (o instanceof ExcelInfo) {
            return SpreadSheetReadBinary((ExcelInfo) o);
        }
        // Any other value is taken as Base64 text. Failure in the string cast or in the decode
        // becomes InvalidBinaryValueException carrying the value's string form.
        try {
        	String val = Cast._String(o);
            return Base64Encoder.decode(val);
        }
        catch (Exception iaex) {
        	throw new InvalidBinaryValueException(o.toString());
        }
    }



	public Map GetBaseTagData(String baseTagName, int instancenumber) {
		for (Tag tag = parent; tag != null; tag = tag.getParent()) {
			String tagName = _templateName(tag);
			if (baseTagName.equalsIgnoreCase(tagName)) {
				// The count is decremented before the test, so 1 selects the nearest matching
				// ancestor and 2 skips one match. Zero or a negative count never reaches 0 and
				// ends in BaseTagNotFoundException.
				if (--instancenumber == 0) {
					// Only IncludeTag has getTemplate(), so a tag whose template name matches must
					// be an IncludeTag or the cast fails.
					CfJspPage template = ((IncludeTag) tag).getTemplate();
					// The result is a new PageScope over the base tag's page context, not a copy
					// of its variables.
					return new PageScope(template.pageContext);
				}
			}
		}
		throw new BaseTagNotFoundException(baseTagName, "GetBaseTagData");
	}

	public Map GetBaseTagData(String baseTagName) {
		return GetBaseTagData(baseTagName, 1);
	}


	/**
	 * A null encoding is passed on to IniUtils.
	 */
	public final String GetProfileString(String iniPath, String section, String entry) {
		return GetProfileString(iniPath, section, entry, null);
	}

	/**
	 * IO or parse errors are logged as warnings and returned as "", so the caller cannot tell them
	 * apart from an empty value.
	 */
	public final String GetProfileString(String iniPath, String section, String entry, String encoding) {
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
		                  
	/**
	 * Unlike GetProfileString, exceptions from IniUtils are not caught here and reach the caller.
	 */
	public final FastHashtable GetProfileSections(String iniPath, String encoding) {
		IniUtils ini = new IniUtils(iniPath, encoding);
		return ini.getProfileSections();
	}

	public final String SetProfileString(String iniPath, String section, String entry, String value) {
		return SetProfileString(iniPath, section, entry, value, null);
	}

	/**
	 * Returns "" on success and the exception message on failure, so callers test for an empty
	 * result.
	 */
	public final String SetProfileString(String iniPath, String section, String entry, String value, String encoding) {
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
		FastHashtable http_data = new Struct() ;
		FastHashtable headers = new Struct() ;
		String key;
		Object sData;
		boolean bBinary = true;
		
		HttpServletRequest httpRequest = (HttpServletRequest)pageContext.getRequest();
		http_data.put("protocol", httpRequest.getProtocol());
		
		// getHeader returns only the first value of a repeated header, so later values of the same
		// name are dropped.
		for (Enumeration e = httpRequest.getHeaderNames();e.hasMoreElements();) {
			key = (String)e.nextElement();
			headers.put(key, httpRequest.getHeader(key)); ;
		}

		// strip surrounding quotes from the following values
		String contentType = removeQuotes(httpRequest.getContentType());
		// Quotes are stripped because a quoted charset name such as "\"UTF-8\"" is not a valid
		// encoding name, so new String(cData, char_encoding) would throw and the content would
		// silently become "".
		String char_encoding = removeQuotes(httpRequest.getCharacterEncoding());
			
		http_data.put("headers", headers);
		http_data.put("method", httpRequest.getMethod());

		// With retrieveContent false, the struct has no "content" key at all rather than an empty
		// one.
		if (retrieveContent) {
		   // Check if Binary Data
		   if (contentType == null ||
			   contentType.toLowerCase().startsWith("text/") ||
               contentType.toLowerCase().startsWith("application/x-www-form-urlencoded") ||
			   contentType.toLowerCase().startsWith("application/xml")) {
			bBinary = false;
		   }
			
		   // getContentLength() is -1 when the length is unknown, and then the body is not read. A
		   // declared length of 0 still reads and yields an empty byte[] or "".
		   if (httpRequest.getContentLength() > -1)
		   {
			   try
			   {
				 byte[] cData = FusionContext.getCurrent().getRequestContent();  
				 if (bBinary)
				 {
					sData = cData ;
				 } else {
					// Without a declared charset, the bytes are decoded with the platform default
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
        // The name is upper-cased before both the PERF_MONITOR test and the lookup, so metric
        // names are case-insensitive.
        if (metric.toUpperCase().equals("PERF_MONITOR"))
        {
            return ms.getPerfmonMetrics();
        }
	    Object value = ms.getMetric(metric.toUpperCase());
	    // An unknown metric throws with the name as the caller gave it, before upper-casing.
	    if (value == null) throw new InvalidMetricException(metric);
	    return value;
	}
	
    /** delegates to StringFormatter.scriptFormat() */
    public static String ToScript(Object obj, String varName) {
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

    public static boolean IsInstanceOf(Object obj, String typeName) {
    	// typename may fail to load (e.g. odd type names), 
    	// so return false instead of throwing
    	//
    	if (obj instanceof TemplateProxy) { return ((TemplateProxy)obj).isInstanceOf(typeName); }
    	if (obj instanceof JavaProxy) {
    		Class typeNameClass;
    		try {
            	// initialize=false loads the class without running its static initializers.
            	// Throwable is caught so that linkage errors from unloadable names also yield
            	// false.
            	typeNameClass = Class.forName(typeName, false, CFPage.class.getClassLoader());
            } catch (Throwable e) { return false; } 
    		JavaProxy proxy = (JavaProxy)obj;
        	// A proxy holding only a class has no instance, so the type test is done on the class
        	// itself.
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
        	typeNameClass = Class.forName(typeName, false, CFPage.class.getClassLoader());
        } catch (Throwable e) { return false; }
    	// The test is against the runtime class of obj, so a subclass or implementing class
    	// matches typeName.
    	return typeNameClass.isAssignableFrom(obj.getClass());
    }
    
    /** 
     *  Image 
     */
    public final String GetReadableImageFormats() {
    	RequestMonitorEventProcessor.onFunctionStart("GetReadableImageFormats"); 
        String formats = "";
        // Mac OS uses its own reader list, so the result depends on the host OS name.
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
        // Mac OS uses its own writer list, so the result depends on the host OS name.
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
    	RequestMonitorEventProcessor.onFunctionStart("isImageFile"); 
        boolean isImage = false;
        // The file is loaded in full as an Image. Any exception, whether the path is missing or
        // the format unreadable, yields false.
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
        // onFunctionStart has already fired when these exceptions are thrown, and the matching
        // onFunctionEnd is not reached.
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
       
    /**
     * No destination is given, with quality 0.75 and overwrite on.
     */
    public final void ImageWrite(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWrite"); 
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
    
    /**
     * A blank destination is passed on as null, and a quality of 0 falls back to 0.75. For
     * example, (img, " ", 0, false) writes at 0.75 without overwriting.
     */
    public final void ImageWrite(Image img, String destination, double quality, boolean overwrite) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWrite"); 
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
    
    /**
     * Defaults to non-HTML output with overwrite on.
     */
    public final void ImageWriteBase64(Image img, String destination, String format) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64"); 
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
    
    /**
     * This delegates to the four-argument ImageNew, so the monitor records ImageNew start and end
     * twice for one call.
     */
    public final Image ImageNew(String source, int width, int height) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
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
    
    /**
     * A blank type falls back to "rgb". The four-argument form passes type through unchanged.
     */
    public final Image ImageNew(String source, int width, int height, String type, String canvasColor) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageNew"); 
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

    /**
     * With no value given, anti-aliasing is set to "on".
     */
    public final void ImageSetAntiAliasing(Image img) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing"); 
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

} // class
