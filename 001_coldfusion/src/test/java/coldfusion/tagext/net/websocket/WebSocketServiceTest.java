package coldfusion.tagext.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The websocket service of the started server (a copy of the shipped server root, the service enabled). */
public class WebSocketServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /**
     * ServiceFactory holds these services statically, so they are cleared after each test so that
     * one test's server does not carry into the next. Re-reading the JVM logging configuration
     * undoes any logging changes the started server made.
     */
    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setWebSocketService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is released again at once. It is only
     * likely, not certain, to still be free when the server binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server root whose websocket service is enabled on the port, clustered as given. */
    private File serverRoot(int wsPort, boolean clustered) throws Exception {
        // The copy leaves out cf.registry and password.properties. Only the websocket listener
        // component is taken from the web root.
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        // listFiles returns null when serverroot/lib does not exist, so the tests must run from
        // the directory that holds the shipped serverroot.
        for (File f : new File("serverroot/lib").listFiles()) {
            if (!f.getName().equals("cf.registry") && !f.getName().equals("password.properties"))
                Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File cfide = new File(root, "wwwroot/CFIDE/websocket");
        cfide.mkdirs();
        Files.copy(new File("serverroot/wwwroot/CFIDE/websocket/ChannelListener.cfc").toPath(), new File(cfide, "ChannelListener.cfc").toPath());
        File config = new File(lib, "neo-websocket.xml");
        // Each replaceFirst switches on the boolean that follows its key, with any whitespace
        // between them. If a pattern does not match, the file is left unchanged without any error.
        // Every occurrence of 8575 becomes the chosen port.
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replaceFirst("(startWebSocketService</string>\\s*<boolean>)false", "$1true")
                .replaceFirst("(clustered</string>\\s*<boolean>)false", "$1" + clustered)
                .replace("8575", String.valueOf(wsPort)));
        return root;
    }

    private WebSocket connect(int wsPort) throws Exception {
        // Each text frame, including a partial one with last false, becomes its own queue entry.
        // request(1) asks for the next message; without it only the first message would ever be
        // delivered.
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + wsPort + "/cfws"),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        received.add(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    private static String get(int port, String path) throws Exception {
        return new String(new URL("http://127.0.0.1:" + port + path).openStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    private String next() throws Exception {
        // A null means nothing arrived within 10 seconds.
        String m = received.poll(10, TimeUnit.SECONDS);
        assertTrue("no message", m != null);
        return m;
    }

    @Test
    public void aSubscribedClientReceivesWhatIsPublished() throws Exception {
        int wsPort = freePort(), port = freePort();
        File root = serverRoot(wsPort, true);
        File web = tmp.newFolder("web");
        Files.writeString(new File(web, "Application.cfc").toPath(),
                "component { this.name = 'a1'; this.wschannels = [{name:'c1'}, {name:'c2', cfclistener:'L'}]; }");
        Files.writeString(new File(web, "L.cfc").toPath(), "component extends='CFIDE.websocket.ChannelListener' {"
                + " boolean function allowSubscribe(struct subscriberInfo) { if ((subscriberInfo.who ?: '') eq 'me') WSSendMessage('welcome');"
                + " return (subscriberInfo.who ?: '') neq 'nobody'; }"
                + " function beforeSendMessage(message, struct subscriberInfo) { return '[' & message & ']'; } }");
        Files.writeString(new File(web, "pub.cfm").toPath(), "<cfset WSPublish('c1','hi')><cfset WSPublish('c2','yo')>"
                + "<cfoutput>#SerializeJSON(WSGetSubscribers('c1'))# #ArrayToList(WSGetAllChannels())#</cfoutput>");
        Files.writeString(new File(web, "start.cfm").toPath(), "<cfoutput>#ArrayToList(WSGetAllChannels())#</cfoutput>");
        Main server = new Main(port, web, root);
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
            // Running a page first starts application a1, so its channels are listed before the
            // client subscribes.
            assertEquals("c1,c2", get(port, "/start.cfm"));
            WebSocket ws = connect(wsPort);
            for (String request : new String[] { "\"channel\":\"c1\",\"customOptions\":{\"who\":\"me\"}", "\"channel\":\"c2\",\"customOptions\":{\"who\":\"me\"}",
                    "\"channel\":\"c2\",\"customOptions\":{\"who\":\"nobody\"}", "\"channel\":\"c3\"" }) {
                // one send at a time: a WebSocket refuses a send while the one before is pending
                ws.sendText("{\"type\":\"subscribe\",\"appName\":\"a1\"," + request + "}", true).join();
            }
            // The answers come in send order. The listener's welcome, sent from allowSubscribe,
            // arrives before the success code of the c2 subscribe.
            assertTrue(next().contains("\"code\":0"));
            String welcome = next();
            assertTrue(welcome, welcome.contains("\"data\":\"welcome\""));
            assertTrue(next().contains("\"code\":0"));
            assertTrue(next().contains("The listener of the channel c2 refused the subscribe."));
            assertTrue(next().contains("The channel c3 is not defined in the application a1."));
            String page = get(port, "/pub.cfm");
            // Only the c1 subscriber "me" is listed. The c2 message comes back as "[yo]" because
            // the listener's beforeSendMessage wraps it.
            assertTrue(page, page.matches("(?s).*\\[\\{.*\"who\":\"me\".*\\}\\] c1,c2"));
            String data = next();
            assertTrue(data, data.contains("\"channelname\":\"c1\"") && data.contains("\"data\":\"hi\""));
            data = next();
            assertTrue(data, data.contains("\"channelname\":\"c2\"") && data.contains("\"data\":\"[yo]\""));
            // c1.sub lies under c1, so the c1 subscriber gets the published data. That data and
            // the publish response can arrive in either order, hence the swap below.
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
            // store writes the file, and a fresh instance loading it must decrypt the same
            // password.
            service.store();
            assertFalse(Files.readString(new File(root, "lib/neo-websocket.xml").toPath()).contains("s3cret"));
            WebSocketServiceImpl again = new WebSocketServiceImpl(new File(root, "lib/neo-websocket.xml"));
            again.load();
            assertEquals("s3cret", again.getKeyStorePassword());
            ws.abort();
        } finally {
            server.stop();
        }
        // The service is still registered here because clearServices runs only after the test, and
        // it must report its server stopped.
        assertFalse(((WebSocketServiceImpl) ServiceFactory.getWebSocketService()).isWebSocketServerRunning());
    }

    @Test
    public void clientsSubscribingAtOnceAreEachAnsweredByTheListener() throws Exception {
        // The listener reads "who", sleeps 300 ms and then reads it again, so the two overlapping
        // subscribes would show "ann/bob" if they shared subscriber data. Four messages are
        // expected: two listener messages and two success responses. Splitting on the success code
        // giving three parts means it appeared exactly twice.
        int wsPort = freePort(), port = freePort();
        File root = serverRoot(wsPort, false);
        File web = tmp.newFolder("web");
        Files.writeString(new File(web, "Application.cfc").toPath(), "component { this.name = 'a2'; this.wschannels = [{name:'c', cfclistener:'L'}]; }");
        Files.writeString(new File(web, "L.cfc").toPath(), "component extends='CFIDE.websocket.ChannelListener' {"
                + " boolean function allowSubscribe(struct subscriberInfo) { var who = subscriberInfo.who; sleep(300);"
                + " WSSendMessage(who & '/' & subscriberInfo.who); return true; } }");
        Files.writeString(new File(web, "start.cfm").toPath(), "<cfoutput>#ArrayToList(WSGetAllChannels())#</cfoutput>");
        Main server = new Main(port, web, root);
        server.start();
        try {
            assertEquals("c", get(port, "/start.cfm"));
            WebSocket ann = connect(wsPort), bob = connect(wsPort);
            // These are two sockets with one send each, so neither send waits on the other.
            ann.sendText("{\"type\":\"subscribe\",\"appName\":\"a2\",\"channel\":\"c\",\"customOptions\":{\"who\":\"ann\"}}", true);
            bob.sendText("{\"type\":\"subscribe\",\"appName\":\"a2\",\"channel\":\"c\",\"customOptions\":{\"who\":\"bob\"}}", true);
            String all = next() + next() + next() + next();
            assertTrue(all, all.contains("\"ann/ann\"") && all.contains("\"bob/bob\"") && all.split("\"code\":0").length == 3);
            ann.abort();
            bob.abort();
        } finally {
            server.stop();
        }
    }
}
