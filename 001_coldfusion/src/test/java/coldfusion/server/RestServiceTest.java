package coldfusion.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** REST components published by RestInitApplication on the started server. */
public class RestServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;

    /**
     * The started server registers static services; they are cleared so the next test starts
     * without them, and readConfiguration restores the logging setup.
     */
    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setJaxRsService(null);
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setDataSourceService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    /** Status, then body, of a request (POST with a form body when form is not null). */
    private String call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // getErrorStream returns null when the error response has no body, so the result is then
        // the status and a trailing space.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void restComponentsArePublishedAndDeleted() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File web = tmp.newFolder("web");
        File api = new File(web, "api");
        api.mkdirs();
        File hello = new File(api, "Hello.cfc");
        String cfc = "<cfcomponent rest=\"true\" restpath=\"hello\">"
                + "<cffunction name=\"greet\" httpmethod=\"GET\" restpath=\"{name}\" produces=\"application/json\">"
                + "<cfargument name=\"name\"><cfreturn {greeting: \"Hello\", name: name}></cffunction>"
                + "<cffunction name=\"make\" httpmethod=\"POST\" restpath=\"make\"><cfargument name=\"v\" restargsource=\"form\">"
                + "<cfset restSetResponse({status: 201, content: \"x\" & v})></cffunction>"
                + "<cffunction name=\"nostatus\" httpmethod=\"GET\" restpath=\"nostatus\"><cfset restSetResponse({content: 1})></cffunction>"
                + "<cffunction name=\"q\" httpmethod=\"GET\" restpath=\"q/{id}\"><cfargument name=\"id\"><cfargument name=\"n\" default=\"-\">"
                + "<cfargument name=\"h\" restargsource=\"header\" restargname=\"X-H\" default=\"\"><cfreturn id & n & h></cffunction>"
                + "<cffunction name=\"boom\" httpmethod=\"GET\" restpath=\"boom\"><cfthrow message=\"it broke\"></cffunction>"
                + "</cfcomponent>";
        write(hello, cfc);
        write(new File(web, "init.cfm"), "<cfset restInitApplication(expandPath(\"api\"), \"api\", {isDefault: \"yes\"})>ok");
        write(new File(web, "del.cfm"), "<cfset restDeleteApplication(expandPath(\"api\"))>ok");
        // Port 0 makes the system pick a free port, and the socket is closed before the server
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Main server = new Main(port, web, root);
        server.start();
        try {
            // Before restInitApplication runs, nothing is published under /rest.
            assertEquals("404", call("/rest/api/hello/Ann", null).substring(0, 3));
            assertEquals("200 ok", call("/init.cfm", null));
            assertEquals("200 {\"greeting\":\"Hello\",\"name\":\"Ann\"}", call("/rest/api/hello/Ann", null));
            // isDefault: also reached without the mapping
            assertEquals("200 {\"greeting\":\"Hello\",\"name\":\"Bo\"}", call("/rest/hello/Bo", null));
            // A POST to a path whose function takes only GET is 405.
            assertEquals("405", call("/rest/api/hello/Ann", "a=1").substring(0, 3));
            assertEquals("201 x7", call("/rest/api/hello/make", "v=7"));
            // arguments not in the path come from the query (or as restargsource says); an error is 500 and its message
            assertEquals("200 5z", call("/rest/api/hello/q/5?n=z", null));
            assertEquals("200 5-", call("/rest/api/hello/q/5", null));
            assertEquals("500 it broke", call("/rest/api/hello/boom", null));
            assertEquals("500 RestSetResponse needs the HTTP status of the response (its status key).", call("/rest/api/hello/nostatus", null));
            // the changed component runs; one that no longer compiles is the provider's error
            write(hello, cfc.replace("\"Hello\"", "\"Hi\""));
            // Moves the modification time forward so the rewrite counts as a change even when it
            // lands in the same second as the earlier write.
            hello.setLastModified(hello.lastModified() + 2000);
            assertEquals("200 {\"greeting\":\"Hi\",\"name\":\"Ann\"}", call("/rest/api/hello/Ann", null));
            write(hello, "<cfcomponent rest=\"true\"><cfset x = ></cfcomponent>");
            // The last time set was about now plus 2 s, so adding 4 s keeps this write newer than
            // it.
            hello.setLastModified(hello.lastModified() + 4000);
            assertEquals("500 The REST resource Hello could not be created: Invalid CFML construct found on line 1 at column 37.",
                    call("/rest/api/hello/Ann", null));
            assertEquals("200 ok", call("/del.cfm", null));
            // After restDeleteApplication the path is unknown again.
            assertEquals("404", call("/rest/api/hello/Ann", null).substring(0, 3));
        } finally {
            server.stop();
        }
    }
}
