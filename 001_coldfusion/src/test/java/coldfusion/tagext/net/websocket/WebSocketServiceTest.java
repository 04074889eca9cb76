package coldfusion.tagext.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The websocket service of the started server (a copy of the shipped server root, the service enabled). */
public class WebSocketServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setWebSocketService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server root whose websocket service is enabled on the port, clustered as given. */
    private File serverRoot(int wsPort, boolean clustered) throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            if (!f.getName().equals("cf.registry") && !f.getName().equals("password.properties"))
                Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File config = new File(lib, "neo-websocket.xml");
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replaceFirst("(startWebSocketService</string>\\s*<boolean>)false", "$1true")
                .replaceFirst("(clustered</string>\\s*<boolean>)false", "$1" + clustered)
                .replace("8575", String.valueOf(wsPort)));
        return root;
    }

    private WebSocket connect(int wsPort) throws Exception {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + wsPort + "/cfws"),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        received.add(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    private String next() throws Exception {
        String m = received.poll(10, TimeUnit.SECONDS);
        assertTrue("no message", m != null);
        return m;
    }

    @Test
    public void aSubscribedClientReceivesWhatIsPublished() throws Exception {
        int wsPort = freePort();
        File root = serverRoot(wsPort, true);
        Main server = new Main(freePort(), tmp.getRoot(), root);
        server.start();
        try {
            WebSocketServiceImpl service = (WebSocketServiceImpl) ServiceFactory.getWebSocketService();
            assertTrue(service.isWebSocketServerRunning());
            // clustered, but the licence refuses websocket clustering: no cluster start
            assertTrue(service.isClusterEnabled());
            assertFalse(service.isEnterpriseClusterEnabled());
            try {
                FeatureRouter.getInstance().allowFeature(EFRConstants.websocket_cluster.intValue(), null);
                fail();
            } catch (FeatureRouter.FeatureNotAllowedException expected) {
            }
            ChannelManager.getInstance("a1").initializeChannel(null, "a1", "c1", null);
            WebSocket ws = connect(wsPort);
            ws.sendText("{\"type\":\"subscribe\",\"appName\":\"a1\",\"channel\":\"c1\",\"customOptions\":{\"who\":\"me\"}}", true);
            String answer = next();
            assertTrue(answer, answer.contains("\"code\":0") && answer.contains("\"reqType\":\"subscribe\""));
            WebSocketUtil.publishMessage("a1", "c1", "hi", null, true);
            String data = next();
            assertTrue(data, data.contains("\"type\":\"data\"") && data.contains("\"channelname\":\"c1\"") && data.contains("\"data\":\"hi\""));
            List subscribers = WebSocketUtil.getClients("a1", "c1");
            assertEquals(1, subscribers.size());
            assertEquals("me", ((Map) subscribers.get(0)).get("who"));
            ws.sendText("{\"type\":\"subscribe\",\"appName\":\"a1\",\"channel\":\"c2\"}", true);
            answer = next();
            assertTrue(answer, answer.contains("\"code\":-1") && answer.contains("The channel c2 is not defined in the application a1."));
            ws.sendText("{\"type\":\"publish\",\"channel\":\"c1.sub\",\"data\":{\"n\":1}}", true);
            data = next();
            String response = next();
            if (data.contains("response")) {
                String t = data;
                data = response;
                response = t;
            }
            assertTrue(response, response.contains("\"code\":0"));
            assertTrue(data, data.contains("\"channelname\":\"c1.sub\"") && data.contains("\"publisherid\":"));

            // the keystore password is stored encrypted with the seed and read back
            service.setKeyStorePassword("s3cret");
            service.store();
            assertFalse(Files.readString(new File(root, "lib/neo-websocket.xml").toPath()).contains("s3cret"));
            WebSocketServiceImpl again = new WebSocketServiceImpl(new File(root, "lib/neo-websocket.xml"));
            again.load();
            assertEquals("s3cret", again.getKeyStorePassword());
            ws.abort();
        } finally {
            server.stop();
            ChannelManager.clearApplicationData("a1");
        }
        assertFalse(((WebSocketServiceImpl) ServiceFactory.getWebSocketService()).isWebSocketServerRunning());
    }
}
