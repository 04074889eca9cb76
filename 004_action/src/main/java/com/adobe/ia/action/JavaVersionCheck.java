/*
 * Compares the running Java class version with the class-file major version of the first class
 * inside tools.jar. It stores the result in the installer variable $UPDATE_TOOLS_JAR$. The
 * tools.jar path is derived from the cfusion.jar path, and an unreadable jar leaves the variable
 * unset.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JavaVersionCheck extends CustomCodeAction {

	public JavaVersionCheck() {
	
		
	}
	
	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy proxy) throws InstallException {

		String toolsJarFilePath = installerProxy.substitute("$CFUSION_JAR_PATH$");
		// Swaps the jar name, e.g. /x/lib/cfusion.jar becomes /x/lib/tools.jar.
		toolsJarFilePath = toolsJarFilePath.replace("cfusion.jar", "tools.jar");
		
		JarFile jar = null;
		try {
			// If the jar cannot be opened, the version check is skipped.
			jar = new JarFile(toolsJarFilePath);
		} catch (IOException e1) {
			return;
		}
		
		int toolsJarMajorVersion = 0;
		
		// Read the class file version of the first class found in tools.jar
		for (Enumeration em = jar.entries(); em.hasMoreElements();) {
			JarEntry file = (JarEntry) em.nextElement();
			InputStream is = null;
			DataInputStream dis = null;
			 
			// Entries that are not classes leave dis null and are skipped.
			if (file.getName().endsWith(".class")) {
				try {
					is = jar.getInputStream(file);
				} catch (IOException e) {
				}
				dis = new DataInputStream(is);
			}
			
			if (dis == null) {
				continue;
			}
			
			try {
		        String firstFourBytes;
			    // Reads the class-file magic as two shorts in hex: 0xCAFE and 0xBABE give "cafe" +
			    // "babe".
			    firstFourBytes = Integer.toHexString(dis.readUnsignedShort())+Integer.toHexString(dis.readUnsignedShort());
			    if (! firstFourBytes.equalsIgnoreCase("cafebabe"))
			    {
			      throw new IllegalArgumentException("NOT a Java .class file.");
			    }
			    // skip the minor version
			    dis.readUnsignedShort();
			    // The major version follows the minor version in the class-file header.
			    toolsJarMajorVersion = dis.readUnsignedShort();
			    
			    if (dis!=null) dis.close();
			    if (is!=null) is.close();
			    if (jar != null) jar.close();
			} catch (IOException e) {
			}
		
			String javaVersion = System.getProperty("java.class.version");
			double dJavaVersion = Double.valueOf(javaVersion);
			// A value such as "52.0" parses to 52.0 and truncates to 52.
			int iJavaVersion = (int) dJavaVersion;

			// "true" only when the runtime version is exactly 52 and newer than tools.jar's, e.g.
			// runtime 52 with tools.jar 51.
			if ((iJavaVersion > toolsJarMajorVersion) && (iJavaVersion == 52))
			{
				installerProxy.setVariable("$UPDATE_TOOLS_JAR$","true");
			}
			else
			{
				installerProxy.setVariable("$UPDATE_TOOLS_JAR$","false");
			}
			
			// Only the first class entry is examined; a jar with no class entries leaves the
			// variable unset.
			break;
		}
	}

	@Override
	public void uninstall(UninstallerProxy proxy) throws InstallException {
		
	}

	
}
