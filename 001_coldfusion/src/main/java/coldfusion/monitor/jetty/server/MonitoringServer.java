package coldfusion.monitor.jetty.server;

/**
 * The separate web server that serves the monitor.
 */
public class MonitoringServer {

    private static final MonitoringServer instance = new MonitoringServer();

    public static MonitoringServer getInstance() {
        return instance;
    }

    public void startServer() throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getPort() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getProtocol() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getHost() {
        throw new UnsupportedOperationException("not written yet");
    }
}
