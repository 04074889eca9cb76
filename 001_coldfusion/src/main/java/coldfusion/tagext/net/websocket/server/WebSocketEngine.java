package coldfusion.tagext.net.websocket.server;

import coldfusion.tagext.net.websocket.WebSocketServiceImpl;

/**
 * The websocket server.
 */
public class WebSocketEngine {

    public void start(WebSocketServiceImpl service) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException("not written yet");
    }
}
