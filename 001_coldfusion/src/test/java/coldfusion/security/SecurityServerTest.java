package coldfusion.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.server.ConfigMap;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Policy;
import java.security.URIParameter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Checks on the started server: passwords, users, login tokens, cflogin from templates. */
public class SecurityServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Object passwordUtils;

    /** PasswordUtils is one per JVM, fixed by the first server root: each test here starts from none. */
    private static Object swapPasswordUtils(Object replacement) throws Exception {
        // The static field is replaced by reflection, and the value it held is returned so that it
        // can be put back after the test.
        Field f = PasswordUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object previous = f.get(null);
        f.set(null, replacement);
        return previous;
    }

    @Before
    public void noPasswordUtils() throws Exception {
        // Kept so the instance from before this test can be put back when the test ends, and other
        // test classes keep theirs.
        passwordUtils = swapPasswordUtils(null);
    }

    @After
    public void clearServices() throws Exception {
        // Put back first. Then JDK logging is reset and every service is cleared, so the next
        // start builds all of them again.
        swapPasswordUtils(passwordUtils);
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    private static String get(int port, String path, String header) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (header != null) {
            // The header is given as "Name: value". The value starts two characters after the
            // colon, skipping the colon and one space: "x_probe: <SCRIPT>x" sends name "x_probe"
            // with value "<SCRIPT>x". A header without a colon throws here.
            c.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 2));
        }
        // For status 400 and up, getInputStream throws, so the body of an error page is read from
        // the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String stored(File lib, String key) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(lib, "password.properties"))) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    private Main start(File root, File web) throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed so Main can bind that port
        // itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Main server = new Main(port, web, root);
        server.start();
        return server;
    }

    @Test
    public void theSeedEncryptsPasswordsAndIsRequired() throws Exception {
        File root = tmp.newFolder("root");
        try {
            // With no lib/seed.properties under the root, getInstance fails with SeedException.
            PasswordUtils.getInstance(root.getPath());
            fail("no seed file");
        } catch (PasswordUtils.SeedException expected) {
        }
        new File(root, "lib").mkdirs();
        // The shipped seed is found relative to the working directory, so the test has to run from
        // the module folder.
        Files.copy(new File("serverroot/lib/seed.properties").toPath(), new File(root, "lib/seed.properties").toPath());
        String seed = PasswordUtils.getInstance(root.getPath()).getSeedValue();
        String encrypted = PasswordUtils.encryptPassword("s3cret", seed);
        // The encrypted text must not hold the plain password, yet it must decrypt back to it with
        // the same seed.
        assertFalse(encrypted.contains("s3cret"));
        assertEquals("s3cret", PasswordUtils.decryptPassword(encrypted, seed));
    }

    @Test
    public void passwordsUsersTokensAndLoginFromTheStartedServer() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        // The shipped lib is copied so that the password.properties the server writes lands in the
        // temporary root.
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File web = tmp.newFolder("web");
        Files.write(new File(web, "login.cfm").toPath(), ("<cflogin><cfloginuser name=\"u\" password=\"p\" roles=\"a,b\"></cflogin>"
                + "<cfoutput>#GetAuthUser()#|#IsUserInRole('a')#|#IsUserInRole('a,c')#|#IsUserInAnyRole('c,b')#|#IsUserLoggedIn()#</cfoutput>"
                + "<cflogout><cfoutput>|#IsUserLoggedIn()#|#GetAuthUser()#</cfoutput>").getBytes());
        Files.write(new File(web, "basic.cfm").toPath(),
                "<cflogin><cfoutput>#cflogin.name#/#cflogin.password#</cfoutput></cflogin>".getBytes());

        Files.write(new File(web, "in.cfm").toPath(), ("<cflogin idletimeout=\"60\">body<cfloginuser name=\"v\" password=\"p\" roles=\"r\"></cflogin>"
                + "<cfoutput>#GetAuthUser()#,#GetUserRoles()#</cfoutput>").getBytes());
        Files.write(new File(web, "who.cfm").toPath(), "<cfoutput>[#GetAuthUser()#]</cfoutput>".getBytes());
        Files.write(new File(web, "cgi.cfm").toPath(), "<cfoutput>#cgi.x_probe#</cfoutput>".getBytes());
        Files.write(new File(web, "admin.cfm").toPath(), ("<cftry><cfset CreateObject('java', 'coldfusion.server.ServiceFactory')"
                + ".getDataSourceService().getDatasources()><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>").getBytes());
        Main server = start(root, web);
        int port = server.getPort();
        try {
            SecurityManager security = (SecurityManager) ServiceFactory.getSecurityService();
            assertEquals("true", stored(lib, "encrypted"));
            // A started server keeps the admin password as 64 upper-case hex digits, with the
            // encrypted flag set to true.
            assertTrue(stored(lib, "password").matches("[0-9A-F]{64}"));
            assertTrue(security.checkAdminPassword("admin"));
            assertFalse(security.checkAdminPassword("other"));

            security.setRdsPassword("rdspw");
            String rds = stored(lib, "rdspassword");
            // After the seed changes, the RDS password still checks and its stored value is
            // different.
            PasswordUtils.getInstance().setSeed("another seed");
            assertTrue(security.checkRdsPassword("rdspw"));
            assertFalse(security.checkRdsPassword("rds"));
            assertFalse(rds.equals(stored(lib, "rdspassword")));

            security.setAdminUserIdRequired(true);
            // alice1 is checked again only after the restart below, so this user has to be stored
            // under the root.
            security.setAuthorizedUser("alice1", "pw", "a user", true, false, false, new Vector(), new Vector(), new Vector(), new Vector());

            String token = security.createAuthToken("bob", "app", "pw", false, true);
            // parseAuthInfo fills the given array with user and password. After the logout it
            // returns null.
            assertArrayEquals(new String[] { "bob", "pw" }, security.parseAuthInfo(token, new String[2]));
            security.processLogoutAuth(token, "current");
            assertNull(security.parseAuthInfo(token, new String[2]));

            // u, then IsUserInRole('a') YES, IsUserInRole('a,c') NO because every listed role is
            // needed, IsUserInAnyRole('c,b') YES, then logged in YES. After cflogout: NO, and an
            // empty user.
            assertEquals("u|YES|NO|YES|YES|NO|", get(port, "/login.cfm", null));
            String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("carol:s3cret".getBytes(StandardCharsets.UTF_8));
            assertEquals("carol/s3cret", get(port, "/basic.cfm", basic));
            // a wrong administrator password is named as such
            assertEquals("The administrator's credentials are missing or wrong: give the administrator's user name and password.",
                    get(port, "/admin.cfm", basic));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/in.cfm").openConnection();
            assertEquals("bodyv,r", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // Only the name=value part of the session cookie is sent back.
            String cookie = "Cookie: " + c.getHeaderField("Set-Cookie").split(";")[0];
            Thread.sleep(100); // idletimeout is in seconds
            assertEquals("v,r", get(port, "/in.cfm", cookie));
            assertEquals("[v]", get(port, "/who.cfm", cookie));
            // Without the cookie the same server knows no user.
            assertEquals("[]", get(port, "/who.cfm", null));
            // logged in by the cookie, the cflogin body is skipped; cflogout ends that login
            assertEquals("v|NO|NO|NO|YES|NO|", get(port, "/login.cfm", cookie));
            assertEquals("[]", get(port, "/who.cfm", cookie));
            // The request header arrives as cgi.x_probe. The opening SCRIPT tag is rewritten and
            // the closing tag is left as it was.
            assertEquals("<InvalidTag>x</script>", get(port, "/cgi.cfm", "x_probe: <SCRIPT>x</script>"));
        } finally {
            server.stop();
        }
        // Services are cleared so the second start reads users and passwords only from the files
        // under root.
        clearServices();
        server = start(root, web);
        try {
            SecurityManager security = (SecurityManager) ServiceFactory.getSecurityService();
            assertTrue(security.checkAdminUserIdPassword("alice1", "pw"));
            assertFalse(security.checkAdminUserIdPassword("alice1", "admin"));
            // The admin user id with the admin password is still accepted next to the stored user.
            assertTrue(security.checkAdminUserIdPassword("admin", "admin"));
        } finally {
            server.stop();
        }
    }

    /** Needs -Djava.security.manager=allow (the surefire argLine) and the shipped coldfusion.policy under the sandbox policy. */
    @Test
    public void aSandboxDeniesAFunctionToTheTemplatesOfItsFolder() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File web = tmp.newFolder("web");
        File sand = new File(web, "sand");
        sand.mkdirs();
        String page = "<cfoutput>#FileExists('%1$s')#</cfoutput><cftry><cfoutput>|#Len(FileRead('%1$s'))#</cfoutput>"
                + "<cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cftry><cflog text='x'><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>";
        // Each page probes its own file: %1$s is filled twice with the page's canonical path.
        Files.write(new File(sand, "t.cfm").toPath(), String.format(page, new File(sand, "t.cfm").getCanonicalPath()).getBytes());
        Files.write(new File(web, "t.cfm").toPath(), String.format(page, new File(web, "t.cfm").getCanonicalPath()).getBytes());
        Policy previous = Policy.getPolicy();
        // The shipped policy is loaded from the copied lib. The policy in force before is put back
        // in finally.
        Policy.setPolicy(Policy.getInstance("JavaPolicy", new URIParameter(new File(lib, "coldfusion.policy").toURI())));
        Main server = start(root, web);
        try {
            SecurityManager security = (SecurityManager) ServiceFactory.getSecurityService();
            String folder = sand.getCanonicalPath();
            Vector permissions = new Vector();
            // The sandbox allows only the fileexists function and reading every file below the
            // folder, since "-" takes in all subfolders. FileRead and cflog are therefore denied.
            permissions.add(permission("coldfusion.runtime.FunctionPermission", "fileexists", null));
            permissions.add(permission("java.io.FilePermission", folder + File.separator + "-", "read"));
            ConfigMap sandbox = new ConfigMap();
            // contexts maps a folder to its sandbox, and the sandbox maps that folder to its list
            // of permissions.
            sandbox.put(folder, permissions);
            ConfigMap contexts = new ConfigMap();
            contexts.put(folder, sandbox);
            ConfigMap config = (ConfigMap) security.getSettings();
            config.put("contexts", contexts);
            config.put("sbs.security.enabled", Boolean.TRUE);
            security.setSettings(config);
            security.store();
            assertTrue(security.isJvmSecurityEnabled());
            String r = get(server.getPort(), "/sand/t.cfm", null);
            // Inside the sandbox, FileExists answers YES while FileRead and cflog fail with access
            // denied, and both failures name the function or tag.
            assertTrue(r, r.startsWith("YES||access denied") && r.contains("\"fileread\")|access denied") && r.endsWith("\"cflog\")"));
            // Outside the sandbox FileRead works, so Len equals the file's length, and cflog
            // prints nothing.
            assertEquals("YES|" + new File(web, "t.cfm").length(), get(server.getPort(), "/t.cfm", null));
            // the stored sandboxes hold at the next start (the server root's CFIDE is then a resource of the web root)
            server.stop();
            clearServices();
            new File(root, "wwwroot/CFIDE").mkdirs();
            server = start(root, web);
            assertEquals(r, get(server.getPort(), "/sand/t.cfm", null));
            assertEquals("YES|" + new File(web, "t.cfm").length(), get(server.getPort(), "/t.cfm", null));
        } finally {
            // The security manager is dropped before the old policy returns, so later tests run
            // unsandboxed.
            System.setSecurityManager(null);
            Policy.setPolicy(previous);
            server.stop();
        }
    }

    /**
     * A permission entry for the sandbox: class and target always, action only when one is given.
     */
    private static Map permission(String type, String target, String action) {
        Map m = new HashMap();
        m.put("class", type);
        m.put("target", target);
        if (action != null) {
            m.put("action", action);
        }
        return m;
    }
}
