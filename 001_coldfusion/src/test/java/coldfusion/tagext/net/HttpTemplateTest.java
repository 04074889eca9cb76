package coldfusion.tagext.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.log.LogService;
import coldfusion.runtime.TemplatePage;
import coldfusion.server.DebuggingServiceImpl;
import coldfusion.server.ServiceFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** cfhttp and cfhttpparam from a template against the JDK's HTTP server on loopback. */
public class HttpTemplateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private int pages;
    private MockHttpServletRequest request;

    /**
     * Each test gets fresh services from the shipped configuration. As shipped, debugging is off,
     * which the first test relies on.
     */
    @Before
    public void start() throws Exception {
        File config = new File(tmp.newFolder("lib"), "neo-logging.xml");
        Files.copy(new File("serverroot/lib/neo-logging.xml").toPath(), config.toPath());
        LogService logging = new LogService(config, new File(tmp.getRoot(), "logs").getPath());
        logging.start();
        ServiceFactory.setLoggingService(logging);
        DebuggingServiceImpl debugging = new DebuggingServiceImpl(new File("serverroot/lib/neo-debug.xml"));
        debugging.load();
        ServiceFactory.setDebuggingService(debugging);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets /slow sleep without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/csv", x -> reply(x, 200, "text/plain", "a,b\n1,2".getBytes()));
        server.createContext("/empty", x -> reply(x, 200, "text/plain", new byte[0]));
        server.createContext("/missing", x -> reply(x, 404, "text/plain", "gone".getBytes()));
        // cfhttp follows this redirect by default, so the page reads the CSV; with redirect off,
        // the 302 is the result.
        server.createContext("/moved", x -> {
            x.getResponseHeaders().add("Location", "/csv");
            reply(x, 302, "text/plain", new byte[0]);
        });
        // The body is gzip with a Content-Encoding header. The expected text "unzipped" shows
        // cfhttp decodes it, also when saving to a file.
        server.createContext("/gzip", x -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                z.write("unzipped".getBytes());
            }
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            reply(x, 200, "text/plain", b.toByteArray());
        });
        // resolveurl turns x.html into BASE/dir/x.html and /i.png into BASE/i.png, and leaves
        // absolute links unchanged.
        server.createContext("/dir/page", x -> reply(x, 200, "text/html",
                "<a href=\"x.html\">x</a><img src='/i.png'><a href=\"http://o/\">o</a>".getBytes()));
        server.createContext("/echo", echo());
        // 3 seconds is longer than every 1-second timeout used against this path.
        server.createContext("/slow", x -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            reply(x, 200, "text/plain", "late".getBytes());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        ServiceFactory.setDebuggingService(null);
    }

    /**
     * Replies method|query|Content-Type|Cookie|X-Test|Authorization|body. A missing part prints as
     * "null".
     */
    private static HttpHandler echo() {
        return x -> {
            String text = x.getRequestMethod() + "|" + x.getRequestURI().getQuery() + "|"
                    + x.getRequestHeaders().getFirst("Content-Type") + "|" + x.getRequestHeaders().getFirst("Cookie") + "|"
                    + x.getRequestHeaders().getFirst("X-Test") + "|" + x.getRequestHeaders().getFirst("Authorization") + "|"
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(x, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        };
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws java.io.IOException {
        x.getResponseHeaders().add("Content-Type", type);
        // For the JDK server, length -1 means no body; 0 would mean a chunked body of any length.
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private String run(String template) throws Exception {
        // Numbered names give each page a file of its own.
        File f = tmp.newFile("t" + (++pages) + ".cfm");
        Files.write(f.toPath(), template.replace("BASE", base).getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The request is kept so a test can read attributes the page set on it.
        request = new MockHttpServletRequest();
        TemplatePage.run(f, request, response);
        return response.getContentAsString();
    }

    @Test
    public void getIntoAQueryAndAResult() throws Exception {
        assertEquals(("200 OK|a,b|1|1,2|unzipped|a,b|<a href=\"BASE/dir/x.html\">x</a><img src='BASE/i.png'>"
                + "<a href=\"http://o/\">o</a>").replace("BASE", base), run(
                "<cfhttp url=\"BASE/csv\" name=\"q\"><cfhttp url=\"BASE/gzip\" result=\"r\">"
                + "<cfoutput>#cfhttp.statuscode#|#q.columnlist#|#q.recordcount#|#q.a#,#q.b#|#r.filecontent#|</cfoutput>"
                + "<cfhttp url=\"BASE/moved\"><cfoutput>#Left(cfhttp.filecontent, 3)#|</cfoutput>"
                + "<cfhttp url=\"BASE/dir/page\" resolveurl=\"yes\"><cfoutput>#cfhttp.filecontent#</cfoutput>"));
        assertEquals(null, request.getAttribute(DebuggingServiceImpl.EVENTS_ATTRIBUTE));
        // with debugging on, each call is recorded in the request for the debugging output
        File on = new File(tmp.getRoot(), "neo-debug.xml");
        // Turns the first "false" in the shipped file into "true"; the assertion below needs
        // debugging on.
        Files.write(on.toPath(), new String(Files.readAllBytes(new File("serverroot/lib/neo-debug.xml").toPath()))
                .replaceFirst("false", "true").getBytes());
        DebuggingServiceImpl debugging = new DebuggingServiceImpl(on);
        debugging.load();
        ServiceFactory.setDebuggingService(debugging);
        run("<cfhttp url=\"BASE/csv\">");
        java.util.List events = (java.util.List) request.getAttribute(DebuggingServiceImpl.EVENTS_ATTRIBUTE);
        assertEquals(base + "/csv", ((java.util.Map) events.get(0)).get("url"));
    }

    @Test
    public void paramsReachTheServer() throws Exception {
        File upload = tmp.newFile("up.txt");
        Files.write(upload.toPath(), "file-body".getBytes());
        String out = run("<cfhttp url=\"BASE/echo?q=1\" method=\"post\" username=\"u\" password=\"p\">"
                + "<cfhttpparam type=\"formfield\" name=\"f\" value=\"a b\"><cfhttpparam type=\"header\" name=\"X-Test\" value=\"h\">"
                + "<cfhttpparam type=\"cookie\" name=\"c\" value=\"1\"><cfhttpparam type=\"url\" name=\"u\" value=\"2\"></cfhttp>"
                + "<cfoutput>#cfhttp.filecontent##chr(10)#</cfoutput>"
                + "<cfhttp url=\"BASE/echo\" method=\"post\"><cfhttpparam type=\"file\" name=\"up\" file=\"" + upload + "\">"
                + "<cfhttpparam type=\"formfield\" name=\"g\" value=\"v\"></cfhttp><cfoutput>#cfhttp.filecontent#</cfoutput>");
        String[] lines = out.split("\n", 2);
        // "dTpw" is the Base64 of "u:p". The url param is added to the query after q=1, and the
        // space in the form field is sent as %20.
        assertEquals("POST|q=1&u=2|application/x-www-form-urlencoded|c=1|h|Basic dTpw|f=a%20b", lines[0]);
        // the file part names the file alone; the closing boundary follows the last part's CRLF
        assertTrue(lines[1], lines[1].startsWith("POST|null|multipart/form-data; boundary=")
                && lines[1].contains("name=\"up\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-body\r\n")
                && lines[1].matches("(?s).*name=\"g\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nv\r\n--[^\r\n]*--\r\n"));
    }

    @Test
    public void errorsFilesAndEmptyBodies() throws Exception {
        File dir = tmp.newFolder("saved");
        // With redirect off, a 302 counts as an error under throwonerror. Without throwonerror, a
        // 1-second timeout gives status 408 instead of an error. An empty body gives a query with
        // no rows and no columns.
        assertEquals("COM.Allaire.ColdFusion.HTTPNotFound|COM.Allaire.ColdFusion.HTTPMovedTemporarily|"
                + "302 Temporary Redirect|404 Not Found|0||408 Request Time-out|The request has exceeded the allowable time limit Tag: cfhttp|"
                + "The value of the attribute METHOD of the tag CFHTTP is invalid: FOO.|"
                + "The value of the attribute GETASBINARY of the tag CFHTTP is invalid: it must be YES, NO, AUTO or NEVER.|",
                run("<cftry><cfhttp url=\"BASE/missing\" throwonerror=\"yes\"><cfcatch><cfoutput>#cfcatch.type#|</cfoutput></cfcatch></cftry>"
                + "<cftry><cfhttp url=\"BASE/moved\" redirect=\"no\" throwonerror=\"yes\"><cfcatch><cfoutput>#cfcatch.type#|</cfoutput></cfcatch></cftry>"
                + "<cfhttp url=\"BASE/moved\" redirect=\"no\"><cfoutput>#cfhttp.statuscode#|</cfoutput>"
                + "<cfhttp url=\"BASE/missing\"><cfoutput>#cfhttp.statuscode#|</cfoutput>"
                + "<cfhttp url=\"BASE/empty\" name=\"e\"><cfoutput>#e.recordcount#|#e.columnlist#|</cfoutput>"
                + "<cfhttp url=\"BASE/slow\" timeout=\"1\"><cfoutput>#cfhttp.statuscode#|</cfoutput>"
                + "<cftry><cfhttp url=\"BASE/slow\" timeout=\"1\" throwonerror=\"yes\"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>"
                + "<cftry><cfhttp url=\"BASE/csv\" method=\"FOO\"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>"
                + "<cftry><cfhttp url=\"BASE/csv\" getasbinary=\"maybe\"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>"
                + "<cfhttp url=\"BASE/csv\" path=\"" + dir + "\" file=\"got.csv\"><cfhttp url=\"BASE/gzip\" path=\"" + dir + "\">"));
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(new File(dir, "got.csv").toPath())));
        // Without a file attribute, the saved file takes the last segment of the URL, "gzip".
        assertEquals("unzipped", new String(Files.readAllBytes(new File(dir, "gzip").toPath())));
        // the request's time limit bounds the call and ends the request
        assertEquals("The request has exceeded the allowable time limit Tag: cfhttp", run("<cfsetting requesttimeout=\"1\">"
                + "<cftry><cfhttp url=\"BASE/slow\"><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    /** An error status with throwonerror and a missing file of a cfhttpparam say what was wrong. */
    @Test
    public void errorsSayWhatWasWrong() throws Exception {
        assertEquals("The HTTP request failed: the server answered 404 Not Found.|The file " + tmp.getRoot()
                + "/none.txt of a cfhttpparam of type file was not found.|",
                run("<cftry><cfhttp url=\"BASE/missing\" throwonerror=\"yes\"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>"
                + "<cftry><cfhttp url=\"BASE/echo\" method=\"post\"><cfhttpparam type=\"file\" name=\"f\" file=\"" + tmp.getRoot()
                + "/none.txt\"></cfhttp><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>"));
    }

    @Test
    public void clientCertificateOverHttps() throws Exception {
        File serverStore = keyStore("server", "-ext", "san=ip:127.0.0.1");
        File clientStore = keyStore("client");
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(serverStore), "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server trusts the client's self-signed certificate by using the client store as its
        // trust store.
        tmf.init(load(clientStore));
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                // Client authentication is required, so the handshake fails unless cfhttp sends
                // the certificate from clientcert.
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        https.createContext("/", x -> reply(x, 200, "text/plain",
                ((com.sun.net.httpserver.HttpsExchange) x).getSSLSession().getPeerPrincipal().getName().getBytes()));
        https.start();
        // cfhttp trusts the server through these system properties. They are cleared in finally so
        // other tests do not inherit them.
        System.setProperty("javax.net.ssl.trustStore", serverStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            assertEquals("CN=client", run("<cfhttp url=\"https://127.0.0.1:" + https.getAddress().getPort() + "/\" clientcert=\""
                    + clientStore + "\" clientcertpassword=\"secret\"><cfoutput>#cfhttp.filecontent#</cfoutput>"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
        }
    }

    private File keyStore(String name, String... extra) throws Exception {
        File f = new File(tmp.getRoot(), name + ".p12");
        // keytool is taken from the running JDK.
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", name,
                "-keyalg", "RSA", "-dname", "CN=" + name, "-storetype", "PKCS12", "-keystore", f.getPath(),
                "-storepass", "secret", "-keypass", "secret"));
        cmd.addAll(java.util.Arrays.asList(extra));
        // keytool must exit with 0; inheritIO shows its output with the test's.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return f;
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(f)) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }
}
