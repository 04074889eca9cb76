package coldfusion.monitor.jetty.server;

public class MonitoringServer {

    public MonitoringServer() {
    }

    public static MonitoringServer getInstance() {
        throw new UnsupportedOperationException("not written yet");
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
}
