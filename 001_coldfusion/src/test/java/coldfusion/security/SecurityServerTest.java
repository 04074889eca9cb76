package coldfusion.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 18's checks on the started server: passwords, users, login tokens, cflogin from templates. */
public class SecurityServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    private static String get(int port, String path, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private Main start(File root, File web) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Main server = new Main(port, web, root);
        server.start();
        return server;
    }

    @Test
    public void passwordsUsersTokensAndLoginFromTheStartedServer() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File web = tmp.newFolder("web");
        Files.write(new File(web, "login.cfm").toPath(), ("<cflogin><cfloginuser name=\"u\" password=\"p\" roles=\"a,b\"></cflogin>"
                + "<cfoutput>#GetAuthUser()#|#IsUserInRole('a')#|#IsUserInRole('a,c')#|#IsUserInAnyRole('c,b')#|#IsUserLoggedIn()#</cfoutput>"
                + "<cflogout><cfoutput>|#IsUserLoggedIn()#|#GetAuthUser()#</cfoutput>").getBytes());
        Files.write(new File(web, "basic.cfm").toPath(),
                "<cflogin><cfoutput>#cflogin.name#/#cflogin.password#</cfoutput></cflogin>".getBytes());

        Main server = start(root, web);
        int port = server.getPort();
        try {
            SecurityManager security = (SecurityManager) ServiceFactory.getSecurityService();
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(new File(lib, "password.properties"))) {
                p.load(in);
            }
            assertEquals("true", p.getProperty("encrypted"));
            assertTrue(p.getProperty("password"), p.getProperty("password").matches("[0-9A-F]{64}"));
            assertTrue(security.checkAdminPassword("admin"));
            assertFalse(security.checkAdminPassword("other"));

            security.setAdminUserIdRequired(true);
            security.setAuthorizedUser("alice1", "pw", "a user", true, false, false, new Vector(), new Vector(), new Vector(), new Vector());

            String token = security.createAuthToken("bob", "app", "pw", false, true);
            assertArrayEquals(new String[] { "bob", "pw" }, security.parseAuthInfo(token, new String[2]));
            security.processLogoutAuth(token, "current");
            assertNull(security.parseAuthInfo(token, new String[2]));

            assertEquals("u|YES|NO|YES|YES|NO|", get(port, "/login.cfm", null));
            String basic = "Basic " + Base64.getEncoder().encodeToString("carol:s3cret".getBytes(StandardCharsets.UTF_8));
            assertEquals("carol/s3cret", get(port, "/basic.cfm", basic));
        } finally {
            server.stop();
        }
        clearServices();
        server = start(root, web);
        try {
            SecurityManager security = (SecurityManager) ServiceFactory.getSecurityService();
            assertTrue(security.checkAdminUserIdPassword("alice1", "pw"));
            assertFalse(security.checkAdminUserIdPassword("alice1", "admin"));
            assertTrue(security.checkAdminUserIdPassword("admin", "admin"));
        } finally {
            server.stop();
        }
    }
}
