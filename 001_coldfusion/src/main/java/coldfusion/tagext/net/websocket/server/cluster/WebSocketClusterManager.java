package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Spreads websocket messages over the servers of a cluster: each server joins one multicast group
 * (the system property coldfusion.websocket.multicastAddress, default 239.255.85.75) on the
 * service's multicast port, sends each clustered publish there as JSON and publishes what the
 * others send to its own clients. Reached only when the licence allows websocket clustering.
 */
public class WebSocketClusterManager {

    private static final WebSocketClusterManager instance = new WebSocketClusterManager();

    /**
     * A random id per instance. Multicast delivers a server's own packets back to it, and
     * receive() uses this id to drop them.
     */
    private final String node = UUID.randomUUID().toString();
    private MulticastSocket socket;
    private InetAddress group;
    private int port;

    public static WebSocketClusterManager getInstance() {
        return instance;
    }

    public synchronized void initializeClusterSetting(WebSocketServiceImpl service) {
        // A second call does nothing, so port and group keep their first values. After a failure
        // socket stays null, so a later call tries again.
        if (socket != null)
            return;
        try {
            port = service.getMulticastPort();
            group = InetAddress.getByName(System.getProperty("coldfusion.websocket.multicastAddress", "239.255.85.75"));
            socket = new MulticastSocket(port);
            socket.joinGroup(group);
        } catch (IOException e) {
            socket = null;
            throw new IllegalStateException(e);
        }
        Thread t = new Thread("websocket-cluster") {
            public void run() {
                receive();
            }
        };
        // A daemon thread, so the blocking receive loop does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Sends a message published on this server to the other servers. */
    public void publish(String appName, String channel, Object message) {
        // Reads the field once. Before initialisation, or after it failed, publishing to the
        // cluster does nothing.
        MulticastSocket s = socket;
        if (s == null)
            return;
        Struct packet = new Struct();
        packet.put("node", node);
        packet.put("app", appName);
        packet.put("channel", channel);
        packet.put("data", message);
        // Each message is sent as one datagram. A payload too large for a datagram fails in send
        // and is only logged.
        byte[] bytes = JSONUtils.serializeJSON(packet, JSONUtils.ROW_QUERY_FORMAT, false, false).getBytes(StandardCharsets.UTF_8);
        try {
            s.send(new DatagramPacket(bytes, bytes.length, group, port));
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    private void receive() {
        // 65507 is the largest UDP payload over IPv4. The buffer is reused, and a new packet each
        // loop resets the length to the full buffer.
        byte[] buffer = new byte[65507];
        while (true) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
                Map packet = (Map) JSONUtils.deserializeJSON(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), true, false);
                ChannelManager m = ChannelManager.findInstance((String) packet.get("app"));
                // Drops this server's own packets and packets for applications that have no
                // channel manager here.
                if (!node.equals(packet.get("node")) && m != null)
                    m.publish((String) packet.get("channel"), packet.get("data"), null, null);
            } catch (IOException e) {
                // An I/O error ends the thread. Bad JSON or wrong value types are logged, and the
                // loop keeps listening.
                return;
            } catch (RuntimeException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }
}
