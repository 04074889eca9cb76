package coldfusion.tagext.net.websocket.messaging;

import javax.servlet.ServletContext;

import coldfusion.runtime.TemplateProxy;

/**
 * The websocket channels of an application.
 */
public class ChannelManager {

    public static ChannelManager getInstance(String appName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Drops the channels of the application. */
    public static void clearApplicationData(String appName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initializeChannel(ServletContext context, String appName, String channelName, TemplateProxy listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
