package coldfusion.tagext.net.websocket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;

/**
 * The websocket functions: publish, send, the channels and their clients. A clustered call reaches
 * the other servers of the cluster only where the licence allows websocket clustering
 * (WebSocketServiceImpl.isEnterpriseClusterEnabled); elsewhere it is served by this server alone.
 */
public class WebSocketUtil {

    /** Sends the message to the client of that id as {"type":"data","data":message}. */
    public static void sendMessage(String clientId, Object message) {
        // Only clients connected to this server are found. An unknown id throws
        // ClientNotFoundException.
        ChannelManager.Client client = ChannelManager.getClient(clientId);
        if (client == null)
            throw new ClientNotFoundException(clientId);
        Struct data = new Struct();
        data.put("type", "data");
        data.put("data", message);
        client.send(JSONUtils.serializeJSON(data, JSONUtils.ROW_QUERY_FORMAT, false, false));
    }

    public static void publishMessage(String appName, String channel, Object message) {
        publishMessage(appName, channel, message, null, false);
    }

    public static void publishMessage(String appName, String channel, Object message, Struct filterCriteria) {
        publishMessage(appName, channel, message, filterCriteria, false);
    }

    public static void publishMessage(String appName, String channel, Object message, Struct filterCriteria,
                                      boolean clustered) {
        // Published here first, with no publisher id, so listeners see empty publisher info and no
        // "publisherid". Throws ChannelNotFoundException when the application has no channels or
        // the channel is undefined.
        manager(appName, channel).publish(channel, message, filterCriteria, null);
        // Other servers are reached only when the caller asks and the service allows clustering.
        if (clustered && clusterEnabled())
            WebSocketClusterManager.getInstance().publish(appName, channel, message);
    }

    public static List getAllChannels(String appName) {
        ChannelManager m = ChannelManager.findInstance(appName);
        // An application with no channels gives an empty list, not an error.
        return m == null ? new ArrayList() : m.getChannels();
    }

    /** The channel and its sub-channels that the application knows. */
    public static List getAllChannels(String appName, String channel) {
        List list = new ArrayList();
        for (Iterator i = manager(appName, channel).getChannels().iterator(); i.hasNext();) {
            String name = (String) i.next();
            // Matching on the "." prefix keeps "c10" out of the results for "c1".
            if (name.equals(channel) || name.startsWith(channel + "."))
                list.add(name);
        }
        return list;
    }

    /**
     * The clustered flag is not used; only this server's channels are listed.
     */
    public static List getAllChannels(String appName, String channel, boolean clustered) {
        return getAllChannels(appName, channel);
    }

    /** The subscriber information (with its "clientid") of each subscriber of the channel. */
    public static List getClients(String appName, String channel) {
        return manager(appName, channel).getSubscribers(channel);
    }

    /**
     * The clustered flag is not used; only this server's clients are listed.
     */
    public static List getAllClients(String appName, String channel, boolean clustered) {
        return getClients(appName, channel);
    }

    private static ChannelManager manager(String appName, String channel) {
        ChannelManager m = ChannelManager.findInstance(appName);
        if (m == null)
            throw new ChannelManager.ChannelNotFoundException(appName, channel);
        return m;
    }

    private static boolean clusterEnabled() {
        Object service = ServiceFactory.getWebSocketService();
        // Any other service implementation counts as not clustered.
        return service instanceof WebSocketServiceImpl && ((WebSocketServiceImpl) service).isEnterpriseClusterEnabled();
    }

    public static class ClientNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ClientNotFoundException(String clientId) {
            msg = "No websocket client " + clientId + " is connected.";
        }
    }
}
