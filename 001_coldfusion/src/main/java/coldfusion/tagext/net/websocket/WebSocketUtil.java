package coldfusion.tagext.net.websocket;

import java.util.List;

import coldfusion.runtime.Struct;

/**
 * The websocket functions: publish, send, the channels and their clients.
 */
public class WebSocketUtil {

    public static void sendMessage(String clientId, Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void publishMessage(String appName, String channel, Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void publishMessage(String appName, String channel, Object message, Struct filterCriteria) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void publishMessage(String appName, String channel, Object message, Struct filterCriteria,
                                      boolean clustered) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllChannels(String appName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllChannels(String appName, String channel) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllChannels(String appName, String channel, boolean clustered) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getClients(String appName, String channel) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List getAllClients(String appName, String channel, boolean clustered) {
        throw new UnsupportedOperationException("not written yet");
    }
}
