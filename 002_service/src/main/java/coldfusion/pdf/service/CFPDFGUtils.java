package coldfusion.pdf.service;

import java.io.File;
import java.lang.management.ManagementFactory;

public final class CFPDFGUtils
{

	public static String getSystemFontPath()
	{
		if(File.separator.equals("\\"))
		{
			String systemPath = System.getenv("SystemRoot");
			// Are we able to resolve the font path,if we can return it.
			if(new File(systemPath+"\\Fonts").exists()) {
				return systemPath+"\\Fonts";
			}
		}
		else
		{
			// The doubled slashes still resolve to /usr/share/fonts; getAbsolutePath returns the
			// normalized form, so callers never see "//".
			File f = new File("//usr//share//fonts");
			if(f.exists()) {
				return f.getAbsolutePath();
			}

			f = new File("/usr/local/share/fonts");
			if(f.exists()) {
				return f.getAbsolutePath();
			}
		}
		// Null means no font directory was found; on Windows this also covers an unset SystemRoot,
		// which makes the path "null\Fonts".
		return null;
	}

	public static String buildTerminateRequest()
	{
		StringBuffer initData = new StringBuffer();

		initData.append("<PDFConversion><PDFOperation name='Terminate'>");
		initData.append("</PDFOperation></PDFConversion>");

		return initData.toString();
	}

	public static String buildInitPDFServiceRequest(
			CFPDFGServiceManagerSettings serviceMgrSettings)
	{
		StringBuffer initData = new StringBuffer();

		initData.append("<PDFConversion><PDFOperation name='InitialisePDF'>");
		// Each font setting is emitted only when non-null, so an empty request has no Setting
		// nodes.
		if(serviceMgrSettings.getUserFontPath()!=null)
		{
			addSettingNode(initData, "customerFont", serviceMgrSettings
					.getUserFontPath());
		}

		if(serviceMgrSettings.getAdobeFontPath()!=null)
		{
			addSettingNode(initData, "AdobeFont", serviceMgrSettings
					.getAdobeFontPath());
		}

		if(serviceMgrSettings.getSystemFontPath()!=null)
		{
			addSettingNode(initData, "SystemFont", serviceMgrSettings
					.getSystemFontPath());
		}
		initData.append("</PDFOperation></PDFConversion>");

		return initData.toString();
	}

	private static void addSettingNode(StringBuffer data, String setting,
			String value)
	{
		// Setting names are written unescaped, so they must stay fixed literals; only the value
		// comes from settings and is escaped.
		data.append("<Setting name='" + setting + "' value='");
		data.append(escapeXmlAttribute(value));
		data.append("'/>");
	}

	// Escape characters that would break a quoted XML attribute value.
	private static String escapeXmlAttribute(String value)
	{
		if(value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				// The attribute is quoted with single quotes, so escaping the apostrophe is what
				// keeps the value inside it.
				case '\'': escaped.append("&apos;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public static boolean isWindows()
	{
		return File.separator.equals("\\");
	}

	// Get Process id of the running java process
	public static int getPID()
	{
		try {
			String processName = ManagementFactory.getRuntimeMXBean().getName();
			// RuntimeMXBean names are commonly "pid@host", so the part before '@' is taken; any
			// parse failure or other exception yields 0, never a thrown error.
			return Integer.parseInt(processName.split("@")[0]);
		}catch(Exception e) {
			return 0;
		}
	}

}
