package coldfusion.tagext.net.websocket.messaging;

/**
 * Constants of the websocket channels.
 */
public class ChannelConstants {
    /**
     * The component (dotted path) that listens on a channel whose cfclistener is blank. Not set
     * yet: the websocket work ships that component and names it here.
     */
    public static String ListenerBaseComponent;
}
