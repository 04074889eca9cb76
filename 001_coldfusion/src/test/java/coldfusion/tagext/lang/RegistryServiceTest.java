package coldfusion.tagext.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.logging.LogManager;

import coldfusion.server.Main;
import coldfusion.server.RegistryService;
import coldfusion.server.ServiceFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The registry service of the started server (a copy of the shipped server root). */
public class RegistryServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Services are static, so they are cleared for later tests in the same JVM. java.util.logging
     * is also reset to its configuration.
     */
    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setRegistryService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    /**
     * The cookie manager keeps the client's cookies, so c.cfm sees the same client on every
     * request.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private int port;

    private Main start(File root) throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File web = new File(tmp.getRoot(), "web");
        web.mkdirs();
        // c.cfm counts its calls in a client variable stored in the registry.
        Files.writeString(new File(web, "c.cfm").toPath(), "<cfapplication name='rc' clientmanagement='yes' clientstorage='registry'>"
                + "<cfset client.c = (client.c ?: 0) + 1><cfoutput>#client.c#</cfoutput>");
        Files.writeString(new File(web, "r.cfm").toPath(), "<cfset b = 'HKLM\\Software\\Bars'>"
                + "<cfregistry action='set' branch='#b#' entry='size' type='string' value='42'><cfregistry action='set' branch='#b#' entry='n' type='dword' value='7'>"
                + "<cfregistry action='set' branch='#b#' entry='Sub' type='key'><cfregistry action='get' branch='#b#' entry='size' variable='v'>"
                + "<cfregistry action='getall' branch='#b#' name='q' sort='entry desc'><cfregistry action='delete' branch='#b#' entry='n'>"
                + "<cfregistry action='getall' branch='#b#' name='d' type='dword'><cfregistry action='delete' branch='#b#'>"
                + "<cfoutput>#v#|<cfloop query='q'>#entry#:#type#:#value#;</cfloop>|#d.recordcount#</cfoutput><cftry>"
                + "<cfregistry action='getall' branch='#b#' name='q'><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        Main server = new Main(port, web, root);
        server.start();
        return server;
    }

    /** The client variable c counted by a request of this client. */
    private String count() throws Exception {
        return get("/c.cfm");
    }

    private String get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    @Test
    public void entriesSurviveARestartAndMissingNodesAreReported() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        // The shipped lib folder is copied without cf.registry, so the registry starts empty. The
        // path is relative to the working folder.
        for (File f : new File("serverroot/lib").listFiles()) {
            if (!f.getName().equals("cf.registry"))
                Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        Main server = start(root);
        try {
            RegistryService rs = ServiceFactory.getRegistryService();
            assertTrue(rs.isCrossPlatform());
            rs.set("HKLM\\Software\\T", "c", "red", "String");
            rs.set("HKLM\\Software\\T", "n", "7", "DWORD");
            assertEquals("red", rs.get("HKLM\\Software\\T", "c", "String"));
            // Branches and entries match without regard to case.
            assertEquals("red", rs.get("hklm\\software\\t", "C", "String"));
            assertEquals("{c=red}", rs.getAll("HKLM\\Software\\T", "String").toString());
            assertEquals("{c=red, n=7}", rs.getAll("HKLM\\Software\\T", "Any").toString());
            // Type Key lists subkeys, each with an empty value.
            assertEquals("{T=}", rs.getAll("HKLM\\Software", "Key").toString());
            assertNull(rs.getAll("HKLM\\Software\\None", "String"));
            assertNull(rs.get("HKLM\\Software\\T", "none", "String"));
            // the flush waits for its delay (at least a minute)
            assertFalse(new File(lib, "cf.registry").exists());
            try {
                rs.delete("HKLM\\Software\\None", null);
                fail();
            } catch (RegistryException e) {
                assertEquals("Node Not Found", e.getMessage());
            }
            rs.delete("HKLM\\Software\\T", "n");
            // cfregistry in a page
            assertEquals("42|Sub:Key:;size:String:42;n:DWORD:7;|0|Node Not Found", get("/r.cfm"));
            // client variables kept in the registry
            assertEquals("1", count());
            assertEquals("2", count());
        } finally {
            server.stop();
        }
        // The same root is started again: set entries and the client counter survive the restart,
        // so the count goes on at 3.
        server = start(root);
        try {
            RegistryService rs = ServiceFactory.getRegistryService();
            assertEquals("red", rs.get("HKLM\\Software\\T", "c", "String"));
            assertEquals("{c=red}", rs.getAll("HKLM\\Software\\T", null).toString());
            assertEquals("3", count());
            // Deleting a parent branch removes its subkeys too.
            rs.delete("HKLM\\Software", null);
            assertNull(rs.getAll("HKLM\\Software\\T", "Any"));
        } finally {
            server.stop();
        }
    }
}
