package coldfusion.monitor.jetty.server;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * The separate web server that serves the monitor: an embedded Jetty configured by jetty.xml in
 * the server's lib folder (its connector gives host, port and protocol, the file the launcher's
 * JettyConfXmlHandler edits). It answers each request with the monitor's heartbeat, one
 * "NAME: value" line per figure.
 */
public class MonitoringServer {

    /**
     * The instance is created eagerly, but its server is built only on first use.
     */
    private static final MonitoringServer instance = new MonitoringServer();

    private Server server;

    public static MonitoringServer getInstance() {
        return instance;
    }

    /** The server as jetty.xml configures it, read on first use. */
    private synchronized Server getServer() {
        // If the read fails, server stays null, so the next call tries again.
        if (server == null) {
            File xml = new File(ServiceFactory.getRuntimeService().getLibDir(), "jetty.xml");
            try {
                XmlConfiguration configuration = new XmlConfiguration(ResourceFactory.root().newResource(xml.toPath()));
                // The root element of jetty.xml must configure a Server, or this cast fails.
                Server configured = (Server) configuration.configure();
                // This replaces any handler that jetty.xml sets, so every path answers with the
                // heartbeat.
                configured.setHandler(new HeartBeatHandler());
                configured.setStopAtShutdown(true);
                server = configured;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("unable to read " + xml, e);
            }
        }
        return server;
    }

    /**
     * This takes the first network connector in the order jetty.xml declares them.
     */
    private NetworkConnector getConnector() {
        Connector[] connectors = getServer().getConnectors();
        for (int i = 0; i < connectors.length; i++) {
            if (connectors[i] instanceof NetworkConnector) {
                return (NetworkConnector) connectors[i];
            }
        }
        throw new IllegalStateException("jetty.xml declares no network connector");
    }

    /** Starts the server; a running server is left as it is. */
    public synchronized void startServer() throws Exception {
        Server s = getServer();
        if (!s.isStarted()) {
            s.start();
        }
    }

    public synchronized boolean isRunning() {
        return server != null && server.isStarted();
    }

    /** The port the server listens on (the one chosen at start when jetty.xml asks for 0). */
    public int getPort() {
        NetworkConnector connector = getConnector();
        // Before the connector is opened, the local port is not positive, so the configured port
        // is returned. Configured 0 gives 0 before start and, for example, 8443 after.
        return connector.getLocalPort() > 0 ? connector.getLocalPort() : connector.getPort();
    }

    /** "https" when the connector speaks TLS, else "http". */
    public String getProtocol() {
        Iterator protocols = getConnector().getProtocols().iterator();
        while (protocols.hasNext()) {
            // Jetty's TLS connection factory reports a protocol name that begins with "SSL". The
            // name is compared in lower case.
            if (((String) protocols.next()).toLowerCase().startsWith("ssl")) {
                return "https";
            }
        }
        return "http";
    }

    public String getHost() {
        return getConnector().getHost();
    }

    /** Answers with the heartbeat of the monitoring service; 503 while there is none. */
    private static class HeartBeatHandler extends Handler.Abstract {
        public boolean handle(Request request, Response response, Callback callback) {
            // The header is set before the branch, so both answers are UTF-8 plain text.
            MonitoringServiceImpl service = RequestMonitorData.getMonitoringService();
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain; charset=utf-8");
            if (service == null) {
                response.setStatus(503);
                Content.Sink.write(response, true, "The monitoring service is not loaded\n", callback);
                // Returning true marks the request as handled. The write with last set to true
                // completes the callback.
                return true;
            }
            StringBuilder body = new StringBuilder();
            Map heartBeat = service.getHeartBeat();
            for (Iterator it = heartBeat.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                // Nested maps are copied into a TreeMap, so their keys print in sorted order.
                Object value = e.getValue() instanceof Map ? new TreeMap((Map) e.getValue()) : e.getValue();
                body.append(e.getKey()).append(": ").append(value).append('\n');
            }
            response.setStatus(200);
            Content.Sink.write(response, true, body.toString(), callback);
            return true;
        }
    }
}
