package com.adobe.coldfusion.entman;

import com.adobe.coldfusion.launcher.ParserUtils;
import com.adobe.coldfusion.launcher.ServerConfigParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.TreeNode;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class ClusterManager {

	private Log logger = LogFactory.getLog(getClass());
	private static final String clusterConfigFileName = "cluster.xml";
	private static final String serverConfigFileName = ProcessServer.getConfigFileName();
	private static final String defaultXML = "<clusters>\n</clusters>";
	private static final String MULTICAST_PORT_DEFAULT = "45564";
	private String clusterName;
	private String serverName;
	private String configDir;
	private String multiCastPort = MULTICAST_PORT_DEFAULT;
	private TreeNode treeNode = null;

	/**
	 * Parses cluster.xml once and caches the tree. Every later read and write goes through this
	 * in-memory copy, so edits made to the file by another process after the first access are
	 * overwritten by saveConfig.
	 */
	private TreeNode getTreeNode() {
		if (treeNode == null) {
			treeNode = getRootNode(getConfigFile());
		}

		return treeNode;
	}

	/**
	 * Returns null if parsing fails. Callers dereference the result without checking, so a
	 * malformed file surfaces as a NullPointerException.
	 */
	private TreeNode getRootNode(File fname) {
		TreeNode tn = null;
		ParserUtils parserUtils = new ParserUtils(false);
		URI uri = fname.toURI();
		InputSource is = new InputSource(uri.toString());
		try {
			tn = parserUtils.parseXMLDocument(uri.toString(), is);
		} catch (JasperException e) {
			e.printStackTrace();
		}
		return tn;
	}

	public String getMultiCastPort() {
		return multiCastPort;
	}

	public void setMultiCastPort(String multiCastPort) {
		this.multiCastPort = multiCastPort;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getClusterName(String serverName) {
		TreeNode tn = getTreeNode();
		Iterator<TreeNode> nodes = tn.findChildren("cluster");
		String clusterName = "";
		TreeNode node;
		String name;
		while (nodes.hasNext()) {
			node = nodes.next();
			name = node.findChild("name").getBody();
			Iterator<TreeNode> servers = node.findChildren("server");
			while (servers.hasNext()) {
				// Server names match case-insensitively. There is no early exit from the outer
				// loop, so if a server belongs to several clusters, the last matching cluster
				// wins. Returns "" when none match.
				if (servers.next().getBody().equalsIgnoreCase(serverName)) {
					clusterName = name;
					break;
				}
			}
		}
		return clusterName;
	}

	public ArrayList<String> getServers(String clusterName) {
		ArrayList<String> servers = new ArrayList<String>();
		TreeNode tn = getTreeNode();
		Iterator<TreeNode> nodes = tn.findChildren("cluster");
		TreeNode node;
		while (nodes.hasNext()) {
			node = nodes.next();
			// Every cluster whose name matches case-insensitively contributes its servers, so
			// duplicate names merge into one list. Returns an empty list if none match.
			if (node.findChild("name").getBody().equalsIgnoreCase(clusterName)) {
				Iterator<TreeNode> serversList = node.findChildren("server");
				while (serversList.hasNext()) {
					servers.add(serversList.next().getBody());
				}
			}
		}
		return servers;
	}

	/**
	 * Returns "" for an unknown cluster. A cluster node without a <port> child throws a
	 * NullPointerException.
	 */
	public String getMulticastPort(String clusterName) {
		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			return node.findChild("port").getBody();
		}
		return "";
	}

	public void setStickySession(String clusterName, boolean stickSession) {
		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			TreeNode sticky = node.findChild("stickysession");
			if (sticky == null) {
				sticky = new TreeNode("stickysession", node);

			}
			sticky.setBody(Boolean.toString(stickSession));
			saveConfig();

		}
	}

	public String getStickySession(String clusterName) {
		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			TreeNode sticky = node.findChild("stickysession");
			if (sticky != null) {
				return sticky.getBody();
			}
		}
		// A missing cluster or a missing <stickysession> element both read as "true", so sticky
		// sessions default to on.
		return "true";
	}

	public String getSessionReplication(String clusterName) {
		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			TreeNode sesrep = node.findChild("sessionreplication");
			if (sesrep != null) {
				return sesrep.getBody();
			}
		}
		// Same default as sticky sessions: a missing element reads as "true".
		return "true";
	}

	public void setSessionReplication(String clusterName, boolean sessionrep) {
		TreeNode node = getClusterNode(clusterName);
		String serverDirectory = null;
		if (node != null) {
			TreeNode sesrepNode = node.findChild("sessionreplication");
			if (sesrepNode == null) {
				sesrepNode = new TreeNode("sessionreplication", node);
			}
			sesrepNode.setBody(Boolean.toString(sessionrep));
			saveConfig();
			// now change the server's contextxml file according to
			// requirement
			ProcessServer ps = new ProcessServer();
			ps.setConfigDir(getConfigDir());
			try {
				// If the base server path cannot be resolved, cluster.xml is still saved but
				// context.xml is left unchanged.
				serverDirectory = ps.getBaseServerPath();
			} catch (JasperException e) {
			}
			if (serverDirectory != null) {
				if (!sessionrep) {
					changeContextXml(serverDirectory, false);
				}
				if (sessionrep) {
					changeContextXml(serverDirectory, true);
				}
			}

		}
	}

	/**
	 * Saves the new port to cluster.xml and updates each local server's server.xml right away;
	 * remote servers are skipped.
	 */
	public void setMulticastPort(String clusterName, String port) {
		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			node.findChild("port").setBody(port);
			saveConfig();
			ArrayList<String> servers = getServers(clusterName);
			for (String server : servers) {
				ProcessServer ps = new ProcessServer();
				ps.setConfigDir(getConfigDir());
				if (ps.isServerRemote(server) == false) {
					String directory = getServerDirectory(server);
					if (directory != null) {
						ServerConfigParser scp = new ServerConfigParser(directory + "/runtime/conf/server.xml");
						try {
							scp.parse();
							scp.setMultiCastServicePort(port);
							scp.store();
							scp.close();
						} catch (Throwable e) {
							logger.error("Error setting multicast port for " + server, e);
						}

					}
				}
			}
		}

	}

	public ArrayList<String> getClusters() {
		// returns all clusters
		ArrayList<String> clusters = new ArrayList<String>();
		TreeNode tn = getTreeNode();
		Iterator<TreeNode> nodes = tn.findChildren("cluster");
		TreeNode node;
		while (nodes.hasNext()) {
			node = nodes.next();
			clusters.add(node.findChild("name").getBody());
		}
		return clusters;
	}

	public Map<String, ArrayList<String>> doList() {
		Map<String, ArrayList<String>> allClusters = new HashMap<String, ArrayList<String>>();
		TreeNode tn = getTreeNode();
		Iterator<TreeNode> nodes = tn.findChildren("cluster");
		TreeNode node;
		String name;
		while (nodes.hasNext()) {
			ArrayList<String> sl = new ArrayList<String>();
			node = nodes.next();
			name = node.findChild("name").getBody();
			Iterator<TreeNode> servers = node.findChildren("server");
			while (servers.hasNext()) {
				sl.add(servers.next().getBody());
			}
			// A HashMap loses the file's cluster order, and a repeated cluster name keeps only the
			// last one's servers.
			allClusters.put(name, sl);
		}
		return allClusters;
	}

	/**
	 * Creates cluster.xml holding an empty <clusters> root on first use, so a missing file parses
	 * as zero clusters instead of failing.
	 */
	private File getConfigFile() {
		File cFile = new File(getConfigDir(), clusterConfigFileName);
		FileWriter fw = null;
		if (!cFile.exists()) {
			try {
				fw = new FileWriter(cFile);
				fw.write(defaultXML);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return cFile;
	}

	private TreeNode getClusterNode(String clusterName) {
		// returns the node for cluster with the given name
		TreeNode tn = getTreeNode();
		Iterator<TreeNode> nodes = tn.findChildren("cluster");
		while (nodes.hasNext()) {
			TreeNode cluster = nodes.next();
			TreeNode nameNode = cluster.findChild("name");
			if (nameNode.getBody().equalsIgnoreCase(clusterName)) {
				return cluster;
			}
		}
		return null;
	}

	private String getServerDirectory(String serverName) {
		// returns the directory of the server with the given name
		File serverConfigFile = new File(getConfigDir(), serverConfigFileName);
		if (serverConfigFile.exists()) {
			TreeNode tn = getRootNode(serverConfigFile);
			Iterator<TreeNode> servers = tn.findChildren("server");
			while (servers.hasNext()) {
				TreeNode server = servers.next();
				TreeNode nameNode = server.findChild("name");
				if (nameNode.getBody().equalsIgnoreCase(serverName)) {
					TreeNode directoryNode = server.findChild("directory");
					return directoryNode.getBody();
				}
			}
		}
		return null;
	}

	/**
	 * Each server is detached without saving, then the cluster node is removed and one save writes
	 * everything. If the name is unknown, node is null and is passed to removeNode as is.
	 */
	public void removeCluster(String clusterName) {
		ArrayList<String> servers = getServers(clusterName);
		for (String server : servers) {
			removeCluster(clusterName, server, false);
		}
		// by here, all servers belonging to the cluster have been removed
		// from the config files
		// now remove the node from cluster.xml
		TreeNode node = getClusterNode(clusterName);
		getTreeNode().removeNode(node);
		saveConfig();
	}

	public void removeCluster(String clusterName, String serverName, boolean save) {

		ProcessServer ps = new ProcessServer();

		ps.setConfigDir(getConfigDir());
		// Remote servers only lose their <server> entry in cluster.xml; their own config files are
		// left alone.
		if (ps.isServerRemote(serverName) == false) {

			String serverDirectory = getServerDirectory(serverName);

			if (serverDirectory != null) {
				ServerConfigParser serverparser = new ServerConfigParser(serverDirectory + File.separator + "runtime"
						+ File.separator + "conf" + File.separator + "server.xml");
				try {
					serverparser.parse();
				} catch (JasperException e) {
					logger.error("Error parsing servers.xml");
					e.printStackTrace();
				}
				// remove the cluster node from server.xml

				serverparser.removeClusterNode();
				// reverting back to old configuration
				try {
					serverparser.store();
				} catch (Exception e) {
					logger.error("Error storing in " + serverDirectory + File.separator + "runtime" + File.separator
							+ "conf" + File.separator + "server.xml");
				}

				// Uncomments the session Manager and comments out <distributable/>, undoing what
				// addCluster(clusterName, serverName) applied.
				changeContextXml(serverDirectory, false);
				// revert back to the uncommented distributable element
				changeServerWebXml(serverName, false);
			}// if server exists

		}// serverLocal
			// now remove this particular server from the given cluster

		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			Iterator<TreeNode> servers = node.findChildren("server");
			while (servers.hasNext()) {
				TreeNode server = servers.next();
				if (server.getBody().equalsIgnoreCase(serverName)) {
					node.removeNode(server);
				}
			}
		}

		if (save) {
			saveConfig();
		}

	}

	private ArrayList<Long> getMulticastPorts() {
		ArrayList<Long> ports = new ArrayList<Long>();
		TreeNode node = getTreeNode();
		if (node != null) {
			// Reads the cached field directly; this is the same tree because getTreeNode just
			// populated it.
			Iterator<TreeNode> nodes = treeNode.findChildren("cluster");
			while (nodes.hasNext()) {
				// Every cluster must hold a numeric <port>. A missing or non-numeric value throws.
				ports.add(Long.parseLong(nodes.next().findChild("port").getBody()));
			}
		}
		return ports;
	}

	/**
	 * Linear probe upward from startPort. For example, with 45564 and 45565 taken, starting at
	 * 45564 returns 45566. The result is not checked against the 65535 limit.
	 */
	private long getFreePort(long startPort, ArrayList<Long> ports) {
		long port = startPort;
		while (ports.contains(port)) {
			port++;
		}
		return port;
	}

	// used to add cluster alone. Only modifies cluster.xml
	// returns true if successfully created or else false
	public boolean addCluster(String clusterName) {
		// first, find all multicast ports
		ArrayList<Long> ports = getMulticastPorts();
		// Starts at 45564 and takes the first port no other cluster in cluster.xml uses. Ports in
		// use outside that file are not considered.
		long port = getFreePort(Long.parseLong(MULTICAST_PORT_DEFAULT), ports);
		// get free multicastport
		// now search clusterconfigfile properly for the presence of cluster
		TreeNode node = getClusterNode(clusterName);
		if (node != null) {
			logger.error("Cluster " + clusterName + " already exists");
			return false;
		} else {

			node = new TreeNode("cluster", getTreeNode());
			TreeNode nameNode = new TreeNode("name", node);
			nameNode.setBody(clusterName);
			TreeNode portNode = new TreeNode("port", node);
			portNode.setBody(Long.toString(port));
			// The new cluster gets no <server> children; servers are added through
			// addCluster(clusterName, serverName).
			TreeNode sesreplicateNode = new TreeNode("sessionreplication", node);
			sesreplicateNode.setBody("true");
			saveConfig();
			return true;

		}

	}

	public void addCluster(String clusterName, String serverName) {
		// use ProcessServer to determine whether serverName is remote
		ProcessServer ps = new ProcessServer();
		ps.setConfigDir(getConfigDir());
		if (ps.isServerRemote(serverName)) {
			// if remote server, all you do is add the cluster node to
			// cluster.xml and add this server to it
			TreeNode node = getClusterNode(clusterName);
			if (node == null) {
				// As in addCluster(String), the first port no other cluster uses; found before the
				// new cluster node, which has no port yet, joins the tree.
				long port = getFreePort(Long.parseLong(MULTICAST_PORT_DEFAULT), getMulticastPorts());
				node = new TreeNode("cluster", getTreeNode());
				TreeNode nameNode = new TreeNode("name", node);
				nameNode.setBody(clusterName);
				TreeNode portNode = new TreeNode("port", node);
				portNode.setBody(Long.toString(port));
			}
			TreeNode serverNode = new TreeNode("server", node);
			serverNode.setBody(serverName);
		} else {
			// if local server, in addition to adding in cluster.xml, we
			// configure the cluster in server.xml, set its multicast port,
			// update web.xml depending on the sessionreplication flag and
			// comment out the manager in context.xml
			// find an unused receiver port starting from 4001
			ArrayList<String> receiverPorts = new ArrayList<String>();
			// Receiver ports count up from 4001, skipping values listed in any server's server.xml
			// and ports that isPortAvailable rejects. Any exception during the scan stops the
			// search and keeps whatever value was reached.
			int receiverPort = 4001;
			try {
				String[] servers = ps.getAllServerPaths();
				for (String server : servers) {
					String configFile = server + File.separator + "runtime" + File.separator + "conf" + File.separator
							+ "server.xml";
					ServerConfigParser scp = new ServerConfigParser(configFile);
					scp.parse();
					receiverPorts.add(scp.getReceiverPort());
				}
				while (receiverPorts.contains(Integer.toString(receiverPort))
						|| ProcessServer.isPortAvailable(receiverPort) == false) {
					receiverPort++;
				}

			} catch (Exception e) {
			}
			String serverDirectory = getServerDirectory(serverName);
			if (serverDirectory == null) {
				logger.error("Server doesn't exist");
				return;
			}
			// The doubled separator is harmless, because java.io.File normalises repeated
			// separators.
			ServerConfigParser serverparser = new ServerConfigParser(serverDirectory + File.separator + File.separator
					+ "runtime" + File.separator + "conf" + File.separator + "server.xml");
			try {
				serverparser.parse();
			} catch (JasperException e) {
				logger.error("Error parsing servers.xml");
				e.printStackTrace();
			}
			serverparser.addClusterDefault();
			// adding cluster information in server.xml of the server with
			// serverName
			serverparser.setReceiverPort(Integer.toString(receiverPort));
			TreeNode node = getClusterNode(clusterName);
			if (node == null) {
				// A brand-new cluster takes the first port no other cluster uses, as in
				// addCluster(String), and this server's server.xml is given the same port.
				long port = getFreePort(Long.parseLong(MULTICAST_PORT_DEFAULT), getMulticastPorts());
				node = new TreeNode("cluster", getTreeNode());
				TreeNode nameNode = new TreeNode("name", node);
				nameNode.setBody(clusterName);
				TreeNode portNode = new TreeNode("port", node);
				portNode.setBody(Long.toString(port));
				serverparser.setMultiCastServicePort(Long.toString(port));
			} else {
				// for new server added to existing cluster, use the
				// cluster's multicast port
				serverparser.setMultiCastServicePort(node.findChild("port").getBody());
				// Comments out <distributable/> when replication is off and uncomments it when it
				// is on. This runs only when joining an existing cluster; a new cluster's first
				// server keeps its web.xml as it is.
				changeServerWebXml(serverName, !new Boolean(getSessionReplication(clusterName)));
				// get the session replication flag for the cluster in
				// cluster.xml, and then set the server's web.xml
				// accordingly
			}
			TreeNode serverNode = new TreeNode("server", node);
			serverNode.setBody(serverName);
			try {
				serverparser.store();
			} catch (IOException e) {
				logger.error("Error enabling cluster");
				e.printStackTrace();
			}
			// Comments out the pathname Manager so sessions are not persisted locally while
			// clustered.
			changeContextXml(serverDirectory, true);

		}
		// Saves for both the remote and local paths, but not on the early return for an unknown
		// local server, where the tree is left unchanged.
		saveConfig();
	}

	private void changeContextXml(String serverDirectory, boolean comment) {
		BufferedReader reader = null;
		PrintWriter writer = null;
		String contextxml = serverDirectory + File.separator + "runtime" + File.separator + "conf" + File.separator
				+ "context.xml";
		Vector filedata = new Vector(50, 25);
		try {
			reader = new BufferedReader(new FileReader(contextxml));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Only lines that hold both "<manager" and "pathname" (case-insensitive) are
				// touched, so a Manager element without a pathname attribute is left unchanged.
				if (line.toLowerCase().contains("<manager") && line.toLowerCase().contains("pathname")) {
					if (comment == false && line.trim().startsWith("<!--")) {
						// Keeps what lies between "<!--" and "-->", wherever the comment opens, so
						// indentation before it is dropped. The line must hold "-->"; if it doesn't,
						// indexOf returns -1 and substring throws.
						line = line.substring(line.indexOf("<!--") + 4, line.indexOf("-->"));
					} else if (comment == true && line.trim().startsWith("<!--") == false) {
						// Turns the single-line Manager element into a comment by wrapping it from
						// its first '<', so any leading indentation is dropped. This only works if
						// the whole element sits on one line.
						line = "<!--" + line.substring(line.indexOf('<')) + "-->";
					}
				}
				filedata.add(line);
			}
		} catch (IOException io) {
			io.printStackTrace();
			return;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
			}
		}

		// Reached only when the whole file was read, so a read error leaves context.xml as it was.
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(contextxml)));
			for (int i = 0; i < filedata.size(); i++) {
				writer.println((String) filedata.elementAt(i));
			}
			writer.flush();

		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			try {
				// If the FileWriter constructor failed, writer is null here; the resulting
				// exception is swallowed by the catch below.
				writer.close();
			} catch (Exception ex) {
			}
		}

	}

	public void changeWebXml(String clusterName, boolean comment) {
		// comments or uncomments the distributable element in the web.xml
		// of every server in the given cluster
		ArrayList<String> servers = getServers(clusterName);
		for (String server : servers) {
			changeServerWebXml(server, comment);
		}

	}

	private void changeServerWebXml(String server, boolean comment) {
		BufferedReader reader = null;
		PrintWriter writer = null;
		ProcessServer ps = new ProcessServer();
		// fetch path of server
		ps.setConfigDir(getConfigDir());
		if (ps.isServerRemote(server) == false) {
			String serverDirectory = getServerDirectory(server);
			// getServerDirectory returns null for an unknown server, and the path then begins with
			// the literal "null".
			String webxml = serverDirectory + File.separator + "wwwroot" + File.separator + "WEB-INF" + File.separator
					+ "web.xml";
			Vector filedata = new Vector(50, 25);
			try {
				reader = new BufferedReader(new FileReader(webxml));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Only a self-closing "<distributable/>" on its own line is matched. Lines
					// using the "<distributable></distributable>" form are ignored.
					if (line.toLowerCase().contains("<distributable/>")) {
						if (comment == false && line.trim().startsWith("<!--")) {
							line = line.substring(line.indexOf("<!--") + 4, line.indexOf("-->"));
						} else if (comment == true && line.trim().startsWith("<!--") == false) {
							line = "<!--" + line.substring(line.indexOf('<')) + "-->";
						}
					}
					filedata.add(line);
				}
			} catch (IOException io) {
				io.printStackTrace();
				return;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ioe) {
				}
			}

			try {
				// As in changeContextXml, only a fully read web.xml is rewritten.
				writer = new PrintWriter(new BufferedWriter(new FileWriter(webxml)));
				for (int i = 0; i < filedata.size(); i++) {
					writer.println((String) filedata.elementAt(i));
				}
				writer.flush();

			} catch (IOException io) {
				io.printStackTrace();
			} finally {
				try {
					writer.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private void saveConfig() {

		File cFile = getConfigFile();
		FileWriter fw = null;
		try {
			fw = new FileWriter(cFile);
			fw.write(getTreeNode().toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void main(String[] args) {
		ClusterManager cman = new ClusterManager();
		// The config directory is the system property cluster.configDir (by default this path).
		// args[0] must name the cluster to remove.
		cman.setConfigDir(System.getProperty("cluster.configDir", "/Users/exampleuser/work/ColdFusion/cf_main/config"));
		cman.removeCluster(args[0]);
	}
}
