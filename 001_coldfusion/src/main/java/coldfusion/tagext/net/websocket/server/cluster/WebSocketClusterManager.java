package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.tagext.net.websocket.WebSocketServiceImpl;

/**
 * Spreads websocket messages over the servers of a cluster.
 */
public class WebSocketClusterManager {

    public static WebSocketClusterManager getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initializeClusterSetting(WebSocketServiceImpl service) {
        throw new UnsupportedOperationException("not written yet");
    }
}
