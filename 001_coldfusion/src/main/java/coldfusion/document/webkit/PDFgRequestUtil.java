/*
 * Writes HTML content for PDF conversion into a folder under the runtime's temp cache directory
 * and builds the URL from which the converter loads that file. The URL is either a local file URL
 * or an HTTP URL served through the monitoring server's file servlet. The static initializer reads
 * the monitoring server's protocol, port and host once, and that choice fixes which form
 * setPageURL builds: a preset address, a lookup of this machine's address on each call, or an
 * exception. Callers write the content first, pass the returned file name to setTempHtmlNBaseURL,
 * and later pass it to deleteTempHtmlFile. When a security manager is installed, file access runs
 * inside doPrivileged.
 */
package coldfusion.document.webkit;

import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.tools.IPUtils;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

public final class PDFgRequestUtil
{
	public final static int PIXEL_CONVERT_VALUE = 72;
	private final static String _CF_PDF = "_cf_pdf";
	public final static String SLASH = "/";
	private final static String COLON_SLASH_SLASH = "://";
	private final static String COLON = ":";
	public final static String FILE_URL = "file:///";
	
	public final static String SERVLETPATH            = "CFPDFServiceFileServlet";
	/**
	 * Serves both as a directory relative to the temp cache directory and, through the URL
	 * constants below, as the servlet path. A file written on disk is therefore fetched under the
	 * same relative path.
	 */
	public final static String TEMP_WEBKIT_FOLDER     = SERVLETPATH + SLASH + _CF_PDF;
	public final static String PDFFILE                = "PDFFILE_";
	public final static String HTML                   = ".html";
	
	private static final int PDFG_DEFAULT_MARGIN_TOP = 0;
	private static final int PDFG_DEFAULT_MARGIN_BOTTOM = 0;
	private static final int PDFG_DEFAULT_MARGIN_LEFT = 0;
	private static final int PDFG_DEFAULT_MARGIN_RIGHT = 0;

	/**
	 * The static initializer fills exactly one form. JETTY_URL is set when a fixed non-local host
	 * is configured; otherwise the prefix and suffix pair is set, and a host address is spliced
	 * between them on each call.
	 */
	private static String JETTY_URL = null;
	private static String JETTY_PROCOL_PREFIX = null;
	private static String JETTY_TEMPFOLDER_URL = null;
	
	private static final String LOCAL_FILE_URL_PREFIX;
	
	private static String jettyProtocol = null;
	private static int jettyPort = 0;
	private static String jettyIPAddress = null;
	/**
	 * True when the configured host is blank or unbounded. In that case setPageURL looks up this
	 * machine's address instead of throwing.
	 */
	private static boolean useAnyNetworkAddress = false;
	
	
	/**
	 * Supplies the numeric part of temp file names. nextInt can be negative, which gives names
	 * such as PDFFILE_-12345.html.
	 */
	private static Random r = new Random();
	
	static {
		MonitoringServer instance = MonitoringServer.getInstance();
		jettyProtocol = instance.getProtocol();
		jettyPort = instance.getPort();
		String ipAddress = instance.getHost();
		// A host that IPUtils treats as local host leaves jettyIPAddress null without setting
		// useAnyNetworkAddress, and that later makes setPageURL throw
		// PdfgRunningonLocalhostException.
		if (ipAddress == null || ipAddress.trim().length() <= 0) {
			useAnyNetworkAddress = true;
		} else {
			ipAddress = ipAddress.trim();
			if (IPUtils.isUnboundedAddress(ipAddress)) {	// 0.0.0.0 or ::
				useAnyNetworkAddress = true;
			} else if (!IPUtils.isLocalHost(ipAddress)) {
				jettyIPAddress = ipAddress;
			}
		}

		if (jettyIPAddress != null) {
			JETTY_URL = new StringBuilder().append(jettyProtocol).append(COLON_SLASH_SLASH).append(jettyIPAddress).append(COLON).append(jettyPort).append(SLASH).append(SERVLETPATH).append(SLASH).
					append(_CF_PDF).append(SLASH).toString();
			JETTY_PROCOL_PREFIX = null;
			JETTY_TEMPFOLDER_URL = null;
		} else {
			JETTY_PROCOL_PREFIX = new StringBuilder().append(jettyProtocol).append(COLON_SLASH_SLASH).toString();
			JETTY_TEMPFOLDER_URL = new StringBuilder().append(COLON).append(jettyPort).append(SLASH).append(SERVLETPATH).append(SLASH).append(_CF_PDF).append(SLASH).toString();
			JETTY_URL = null; 
		}
		LOCAL_FILE_URL_PREFIX = (File.separatorChar == '/' ? "file://" : "file:///") + ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator + TEMP_WEBKIT_FOLDER + File.separator;
	}
	
	/**
	 * Returns the bare file name, not a path, or null when writing fails. That name is what
	 * setTempHtmlNBaseURL and deleteTempHtmlFile expect.
	 */
	public static String writeContentToTempFile(final Object content) {
		if (System.getSecurityManager() == null) {
			return _writeContentToTempFile(content);
		}
		try {
			return (String) AccessController.doPrivileged( new PrivilegedAction() {
				public Object run() {
					return _writeContentToTempFile(content);
				}
			});
		} catch (NullPointerException ioe) {
			return null;
		}
	}
	
	/**
	 * Creates the temp folder on demand and writes byte[] content as-is or String content as
	 * UTF-8. Content of any other type leaves an empty file, and its name is still returned.
	 */
	private static String _writeContentToTempFile(Object content) {
		String htmlFileName = null;
		
		File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_WEBKIT_FOLDER);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		
		// Create temp HTML file
		htmlFileName = PDFFILE + r.nextInt() + HTML;
		File htmlFile = new File(tempDir, htmlFileName);
		
		// On a name clash, one more random number is drawn with "1" appended, e.g.
		// PDFFILE_<n>1.html. That name is used without a further check.
		if (htmlFile.exists()) {
			htmlFileName = PDFFILE + r.nextInt() + "1" + HTML;
			htmlFile = new File(tempDir, htmlFileName);
		}

		BufferedWriter htmlout = null;
		OutputStream fos = null;
		try {
			htmlFile.createNewFile();
			if (content instanceof byte[]) {
				byte[] bytes = (byte[]) content;
				fos = VFSFileFactory.getOutputStream(htmlFile);
				fos.write(bytes, 0, bytes.length);
			} else if (content instanceof String) {
				htmlout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlFile), "UTF-8"));				
				htmlout.write((String) content);
			}	
		} catch ( IOException ex ) {
			htmlFileName = null;
		} finally {
			// Close errors are swallowed so they cannot replace the returned name.
			try {
				if ( htmlout != null )
					htmlout.close();
			} catch ( Exception e ) {}
			try {
				if ( fos != null )
					fos.close();
			} catch ( Exception e ) {}
		}
		return htmlFileName;
	}
	
	/**
	 * Resolves the name against the same temp folder that writeContentToTempFile uses. A missing
	 * file is ignored.
	 */
	public static void deleteTempHtmlFile(final String htmlFileName) {
		if (System.getSecurityManager() == null) {
			_deleteTempHtmlFile(htmlFileName);
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_deleteTempHtmlFile(htmlFileName);
					return null;
				}
			});
		}
	}
	
	private static void _deleteTempHtmlFile(String htmlFileName) {
		String dir = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator + TEMP_WEBKIT_FOLDER;
		File f = new File(dir, htmlFileName);
		if(f != null && f.exists())
			f.delete();
	}
	
	/**
	 * Always builds a server URL; the four-argument form builds a local file URL when isLocal is
	 * true.
	 */
	public static void setTempHtmlNBaseURL(HttpServletRequest request, DocumentSettingsWebkit pdfSettings, String htmlFileName) {
		setTempHtmlNBaseURL(request, pdfSettings, htmlFileName, false);
	}
	
	public static void setTempHtmlNBaseURL(HttpServletRequest request, DocumentSettingsWebkit pdfSettings, String htmlFileName, boolean isLocal) {
		// set BaseURL from the request URL
		String baseurl = request.getRequestURL().toString();

		ResolvePage rp = new ResolvePage();
		baseurl = rp.prepareUrl(baseurl);
		// make sure baseurl ends with "/"
		if (baseurl != null && !baseurl.endsWith(SLASH)) {
			baseurl += SLASH;
		}

		pdfSettings.setBaseURL(baseurl);
		setPageURL(pdfSettings, htmlFileName, isLocal);
	}

	/**
	 * Tries the local file URL first, then the fixed server URL, and last a URL built from this
	 * machine's address.
	 */
	private static void setPageURL(DocumentSettingsWebkit pdfSettings, String htmlFileName,
			boolean isLocal) {
		if (isLocal) {
			pdfSettings.setPageURL(LOCAL_FILE_URL_PREFIX + htmlFileName);
		} else if (jettyIPAddress != null) {	// explicitly set a network address
			pdfSettings.setPageURL(JETTY_URL + htmlFileName);
		} else {	// no pre-defined network address
			// jettyIPAddress is always null here, so this throws only when the configured host was
			// a local-host address.
			if (!useAnyNetworkAddress && jettyIPAddress == null) {
				throw new PdfgRunningonLocalhostException();
			}
			String ipAddress = null;
			try {
				ipAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				// ignore
			}
			// A loopback result from getLocalHost is replaced by IPUtils.getValidLocalAddress. If
			// that also yields nothing, the call fails.
			if (ipAddress == null || IPUtils.isLocalHost(ipAddress)) {	// ipAddress is either null or a loopback address
				ipAddress = IPUtils.getValidLocalAddress();
				if (ipAddress == null) {
					throw new PdfgUndeterminedIPAddressException();
				}
			}
			pdfSettings.setPageURL(JETTY_PROCOL_PREFIX + ipAddress + JETTY_TEMPFOLDER_URL + htmlFileName);
		}
	}


    /**
     * A side of -1 means unset and counts as 0. Only a sum greater than the page size throws, so
     * an equal sum passes. For example, with page height 792, margins 400 and 400 fail, while 396
     * and 396 pass.
     */
    public static void validateMargins(HtmlToPdfPageLayout pageLayout, HtmlToPdfMargin pageMargin)
    {
		double pheight = pageLayout.getPageheight();
		double pwidth = pageLayout.getPagewidth();
		double dTop = (pageMargin.getTop() == -1 ) ? PDFG_DEFAULT_MARGIN_TOP : pageMargin.getTop();
		double dBottom = (pageMargin.getBottom() == -1) ? PDFG_DEFAULT_MARGIN_BOTTOM : pageMargin.getBottom();
		double dLeft = (pageMargin.getLeft() == -1) ? PDFG_DEFAULT_MARGIN_LEFT : pageMargin.getLeft();
		double dRight = (pageMargin.getRight() == -1) ? PDFG_DEFAULT_MARGIN_RIGHT : pageMargin.getRight();

        if ((dTop + dBottom) > pheight)
            throw new HtmlToPdfMargin.InvalidMarginException ("margintop=" + dTop + ", marginbottom=" + dBottom, "pageheight=" + pheight);

        if ((dLeft + dRight) > pwidth)
            throw new HtmlToPdfMargin.InvalidMarginException ("marginleft=" + dLeft +  ", marginright=" + dRight, "pagewidth=" + pwidth);
    } 
    
    /**
     * Thrown when the server host is configured as a local-host address rather than left blank,
     * unbounded or set to a network address.
     */
    public static class PdfgRunningonLocalhostException extends ApplicationException {
    	private static final long serialVersionUID = 1L;
    }
    
    /**
     * Thrown when neither getLocalHost nor IPUtils.getValidLocalAddress yields a usable address.
     */
    public static class PdfgUndeterminedIPAddressException extends ApplicationException {
    	private static final long serialVersionUID = 1L;
    }
}
