package coldfusion.tagext.net.websocket.server;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;

import java.io.File;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * The websocket server: its own embedded Tomcat on the service's port (and, with SSL enabled, on its
 * SSL port with its keystore; then on the plain port only when its normal port listener is enabled),
 * with Tomcat's javax.websocket support serving ENDPOINT_PATH. Each connection is a client of the channels (see ChannelManager for
 * its messages); a connection idle for the service's socket timeout (seconds) is closed.
 */
public class WebSocketEngine {

    public static final String ENDPOINT_PATH = "/cfws";

    private Tomcat tomcat;

    public synchronized void start(final WebSocketServiceImpl service) {
        Tomcat t = new Tomcat();
        File temp = (File) service.getServletContext().getAttribute(ServletContext.TEMPDIR);
        // Tomcat needs a base directory for its work files. This uses the servlet context's temp
        // directory, or java.io.tmpdir when the context has none, with a "websocket" folder
        // beneath it.
        t.setBaseDir(new File(temp != null ? temp : new File(System.getProperty("java.io.tmpdir")), "websocket").getPath());
        t.setPort(service.getPort());
        t.getEngine().setName("websocket");
        t.getService().setName("websocket");
        // getConnector() creates the plain connector on the port set above as a side effect. When
        // this call is skipped with SSL on, the server listens on the SSL port only.
        if (!service.isSSLEnabled() || service.isNormalPortListenerEnabled())
            t.getConnector();
        if (service.isSSLEnabled()) {
            Connector ssl = new Connector();
            ssl.setPort(service.getSSLPort());
            ssl.setSecure(true);
            ssl.setScheme("https");
            ssl.setProperty("SSLEnabled", "true");
            SSLHostConfig host = new SSLHostConfig();
            SSLHostConfigCertificate cert = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.UNDEFINED);
            // Made absolute here, so a relative keystore path resolves against the process's
            // working directory and not against Tomcat's base directory.
            cert.setCertificateKeystoreFile(new File(service.getKeyStorePath()).getAbsolutePath());
            cert.setCertificateKeystorePassword(service.getKeyStorePassword());
            host.addCertificate(cert);
            ssl.addSslHostConfig(host);
            t.getService().addConnector(ssl);
        }
        Context context = t.addContext("", null);
        // the upgrade is made by Tomcat's websocket filter, which runs only for a mapped servlet
        Tomcat.addServlet(context, "none", new HttpServlet() {
        });
        context.addServletMappingDecoded("/", "none");
        // WsSci is registered before the endpoint initializer so that the ServerContainer
        // attribute read in onStartup already exists.
        context.addServletContainerInitializer(new WsSci(), null);
        context.addServletContainerInitializer(new ServletContainerInitializer() {
            public void onStartup(Set<Class<?>> classes, ServletContext ctx) {
                ServerContainer container = (ServerContainer) ctx.getAttribute(ServerContainer.class.getName());
                try {
                    container.addEndpoint(ServerEndpointConfig.Builder.create(ClientEndpoint.class, ENDPOINT_PATH).build());
                } catch (Exception e) {
                    // onStartup declares no checked exception here, so a failed registration is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                // The socket timeout is in seconds and this setting is in milliseconds. For
                // example, 60 becomes 60000. The long multiply keeps large values from overflowing
                // int.
                container.setDefaultMaxSessionIdleTimeout(service.getSocketTimeOut() * 1000L);
            }
        }, null);
        try {
            t.start();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            // On failure tomcat stays null, so isRunning() reports false and getPort() returns -1.
            return;
        }
        tomcat = t;
        CFLogs.SERVER_LOG.info("WebSocket server started on port " + getPort());
    }

    public synchronized boolean isRunning() {
        return tomcat != null;
    }

    /** The port the websocket server listens on (the plain one when it listens on two). */
    public synchronized int getPort() {
        // When both connectors exist, connector 0 is the plain one because getConnector() added it
        // before the SSL connector.
        return tomcat == null ? -1 : tomcat.getService().findConnectors()[0].getLocalPort();
    }

    public synchronized void stop() {
        if (tomcat == null)
            return;
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
        // Cleared even when stopping fails, so a later start() builds a new server.
        tomcat = null;
    }

    /** One connection: its text messages go to the channel manager. */
    public static class ClientEndpoint extends Endpoint {
        public void onOpen(final Session session, EndpointConfig config) {
            ChannelManager.open(session);
            // One handler per session, holding that session so ChannelManager knows who sent each
            // message.
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                public void onMessage(String message) {
                    ChannelManager.receive(session, message);
                }
            });
        }

        public void onClose(Session session, CloseReason reason) {
            ChannelManager.close(session);
        }
    }
}
