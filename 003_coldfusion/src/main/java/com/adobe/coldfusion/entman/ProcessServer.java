package com.adobe.coldfusion.entman;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.ParserUtils;
import org.apache.jasper.xmlparser.TreeNode;
import org.xml.sax.InputSource;

/**
 * Reads the registry of server instances, servers.xml in the config dir:
 * {@code <servers><server><name>inst1</name><directory>/path/inst1</directory></server>...</servers>}.
 * The first server is the base server. A server registered without a directory runs on another
 * machine (remote).
 */
public class ProcessServer {

	private static final String configFileName = "servers.xml";
	private String configDir;

	public static String getConfigFileName() {
		return configFileName;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	/** The directory of the base (first registered) server. */
	public String getBaseServerPath() throws JasperException {
		// The file is parsed again on every call, so changes on disk show up at once.
		Iterator<TreeNode> servers = readServers().findChildren("server");
		if (!servers.hasNext()) {
			// An empty registry has no base server, so this is an error rather than null.
			throw new JasperException("No server in " + new File(configDir, configFileName));
		}
		TreeNode directory = servers.next().findChild("directory");
		if (directory == null) {
			throw new JasperException("The base server has no directory in " + new File(configDir, configFileName));
		}
		return directory.getBody();
	}

	/** True when the server is registered without a directory; false for local and unknown servers. */
	public boolean isServerRemote(String name) {
		try {
			Iterator<TreeNode> servers = readServers().findChildren("server");
			while (servers.hasNext()) {
				TreeNode server = servers.next();
				// Names match regardless of case, and the first matching server decides.
				if (server.findChild("name").getBody().equalsIgnoreCase(name)) {
					return server.findChild("directory") == null;
				}
			}
		} catch (JasperException e) {
		}
		// This is also the result when the registry can't be parsed.
		return false;
	}

	/** The directories of all local servers; none when the registry can't be read. */
	public String[] getAllServerPaths() {
		List<String> paths = new ArrayList<String>();
		try {
			Iterator<TreeNode> servers = readServers().findChildren("server");
			while (servers.hasNext()) {
				TreeNode directory = servers.next().findChild("directory");
				// Remote servers have no directory and are left out.
				if (directory != null) {
					paths.add(directory.getBody());
				}
			}
		} catch (JasperException e) {
		}
		return paths.toArray(new String[0]);
	}

	/** True when a server socket can bind the port on the loopback address. */
	public static boolean isPortAvailable(int port) {
		// Only the loopback address is tried; the socket closes as soon as the bind succeeds.
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private TreeNode readServers() throws JasperException {
		String uri = new File(configDir, configFileName).toURI().toString();
		return new ParserUtils(false).parseXMLDocument(uri, new InputSource(uri));
	}
}
