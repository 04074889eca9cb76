package com.adobe.coldfusion.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.TreeNode;
import org.xml.sax.InputSource;

/**
 * Reads and edits the cluster settings of a server's server.xml
 * (Server/Service/Engine/Cluster/Channel with its Membership and Receiver) and writes the file
 * back with its comments.
 */
public class ServerConfigParser
{
    private static final String CLUSTER_CLASS = "org.apache.catalina.ha.tcp.SimpleTcpCluster";
    private final String serverXmlPath;
    /**
     * Null until parse() and after close(); every reader and editor dereferences it.
     */
    private TreeNode root;

    public ServerConfigParser(String serverXmlPath)
    {
        this.serverXmlPath = serverXmlPath;
    }

    public void parse() throws JasperException
    {
        String uri = new File(serverXmlPath).toURI().toString();
        root = new ParserUtils(false).parseXMLDocument(uri, new InputSource(uri));
    }

    public void store() throws IOException
    {
        // The whole tree is rewritten as UTF-8, replacing the file.
        Files.write(new File(serverXmlPath).toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Drops the parsed tree; parse() must run again before further use. */
    public void close()
    {
        root = null;
    }

    public String getMultiCastServicePort()
    {
        return getPort("Membership");
    }

    public void setMultiCastServicePort(String port)
    {
        setPort("Membership", port);
    }

    public String getReceiverPort()
    {
        return getPort("Receiver");
    }

    public void setReceiverPort(String port)
    {
        setPort("Receiver", port);
    }

    /**
     * Adds a cluster with multicast membership on port 45564 and a receiver to the Engine, unless
     * the Engine already holds a Cluster.
     */
    public void addClusterDefault()
    {
        TreeNode engine = findEngine();
        // An existing Cluster is left as it is, so its ports and settings survive a second call.
        if (engine == null || engine.findChild("Cluster") != null) {
            return;
        }
        // A node built with a parent is attached to that parent, so the tree grows without
        // explicit add calls.
        TreeNode cluster = new TreeNode("Cluster", engine);
        cluster.addAttribute("className", CLUSTER_CLASS);
        cluster.addAttribute("channelSendOptions", "8");
        TreeNode manager = new TreeNode("Manager", cluster);
        manager.addAttribute("className", "org.apache.catalina.ha.session.DeltaManager");
        TreeNode channel = new TreeNode("Channel", cluster);
        channel.addAttribute("className", "org.apache.catalina.tribes.group.GroupChannel");
        TreeNode membership = new TreeNode("Membership", channel);
        membership.addAttribute("className", "org.apache.catalina.tribes.membership.McastService");
        membership.addAttribute("address", "228.0.0.4");
        // getMultiCastServicePort and setMultiCastServicePort act on this port.
        membership.addAttribute("port", "45564");
        membership.addAttribute("frequency", "500");
        membership.addAttribute("dropTime", "3000");
        TreeNode receiver = new TreeNode("Receiver", channel);
        receiver.addAttribute("className", "org.apache.catalina.tribes.transport.nio.NioReceiver");
        receiver.addAttribute("address", "auto");
        // getReceiverPort and setReceiverPort act on this port.
        receiver.addAttribute("port", "4000");
        TreeNode sender = new TreeNode("Sender", channel);
        sender.addAttribute("className", "org.apache.catalina.tribes.transport.ReplicationTransmitter");
        TreeNode transport = new TreeNode("Transport", sender);
        transport.addAttribute("className", "org.apache.catalina.tribes.transport.nio.PooledParallelSender");
        TreeNode valve = new TreeNode("Valve", cluster);
        valve.addAttribute("className", "org.apache.catalina.ha.tcp.ReplicationValve");
        valve.addAttribute("filter", "");
        TreeNode listener = new TreeNode("ClusterListener", cluster);
        listener.addAttribute("className", "org.apache.catalina.ha.session.ClusterSessionListener");
    }

    /** Removes every Cluster element from the Engine. */
    public void removeClusterNode()
    {
        TreeNode engine = findEngine();
        if (engine != null) {
            Iterator<TreeNode> clusters = engine.findChildren("Cluster");
            while (clusters.hasNext()) {
                engine.removeNode(clusters.next());
            }
        }
    }

    private TreeNode findEngine()
    {
        // Only the first Service holding an Engine is used; later ones are never touched.
        Iterator<TreeNode> services = root.findChildren("Service");
        while (services.hasNext()) {
            TreeNode engine = services.next().findChild("Engine");
            if (engine != null) {
                return engine;
            }
        }
        return null;
    }

    /** The Cluster/Channel child of that name, or null when the server.xml has no such element. */
    private TreeNode findChannelChild(String name)
    {
        TreeNode engine = findEngine();
        // Only the first Cluster and its first Channel are looked at.
        TreeNode cluster = engine == null ? null : engine.findChild("Cluster");
        TreeNode channel = cluster == null ? null : cluster.findChild("Channel");
        return channel == null ? null : channel.findChild(name);
    }

    private String getPort(String element)
    {
        TreeNode node = findChannelChild(element);
        // This is null both when the element is missing and when it has no port attribute.
        return node == null ? null : node.findAttribute("port");
    }

    private void setPort(String element, String port)
    {
        TreeNode node = findChannelChild(element);
        // Without a Cluster/Channel this silently does nothing; addClusterDefault must run first
        // for a port to be set.
        if (node != null) {
            // An existing port attribute is replaced.
            node.addAttribute("port", port);
        }
    }
}
