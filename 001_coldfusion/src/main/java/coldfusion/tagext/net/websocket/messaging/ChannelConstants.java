package coldfusion.tagext.net.websocket.messaging;

/**
 * Constants of the websocket channels.
 */
public class ChannelConstants {
    /**
     * The component (dotted path) that listens on a channel whose cfclistener is blank, and the
     * base of channel listeners: it ships in the server root's wwwroot (served where the web root
     * has no CFIDE folder of its own).
     */
    public static String ListenerBaseComponent = "CFIDE.websocket.ChannelListener";
}
