package coldfusion.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What rests on the application's settings and session: CSRF tokens, VerifyClient, secure JSON, struct key case, script protection. */
public class SessionSettingsServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main server;
    private int port;
    private File web;
    /**
     * Cookies carried from one request to the next, so the requests share a session until the jar
     * is cleared.
     */
    private final Map<String, String> jar = new LinkedHashMap<String, String>();

    @Before
    public void start() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        web = tmp.newFolder("web");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new Main(port, web, root);
        server.start();
    }

    /**
     * The server stops before its services are cleared.
     */
    @After
    public void stop() throws Exception {
        server.stop();
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setDataSourceService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
        ServiceFactory.setClientScopeService(null);
    }

    /** The body of the page (text written to web/name first; query after ?; form posted when given), keeping the jar's cookies. */
    private String get(String name, String text, String query, String form) throws Exception {
        File page = new File(web, name);
        // The page name may have a folder, as in u/Application.cfc.
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), text.getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + name + (query == null ? "" : "?" + query)).openConnection();
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            cookies.append(e.getKey()).append('=').append(e.getValue()).append("; ");
        }
        c.setRequestProperty("Cookie", cookies.toString());
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        List<String> set = c.getHeaderFields().get("Set-Cookie");
        for (int i = 0; set != null && i < set.size(); i++) {
            // Only the name=value part before the first semicolon is kept, and a later cookie of
            // the same name replaces the earlier one.
            String nv = set.get(i).split(";")[0];
            jar.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
        byte[] b = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new String(b, StandardCharsets.UTF_8).trim();
    }

    @Test
    public void csrfTokensAndVerifyClient() throws Exception {
        String app = "<cfapplication name=\"k1\" sessionmanagement=\"yes\">";
        String[] r = get("t.cfm", app + "<cfset t = CSRFGenerateToken()><cfoutput>#t#|#t eq CSRFGenerateToken()#|#CSRFVerifyToken(t)#"
                + "|#CSRFVerifyToken(CSRFGenerateToken('F'), 'f')#|#CSRFVerifyToken(t, 'f')#|#StructKeyList(session)#</cfoutput>", null, null).split("\\|");
        assertTrue(r[0], r[0].matches("[0-9A-F]{40}"));
        // A token generated with key F verifies with key f, so the key's case does not matter, but
        // the unkeyed token fails under key f.
        assertEquals("YES YES YES NO cfid,sessionid,urltoken,cftoken", r[1] + " " + r[2] + " " + r[3] + " " + r[4] + " " + r[5]);
        String verify = app + "<cfoutput>#CSRFVerifyToken(url.t)#<cfset CSRFGenerateToken('', true)>#CSRFVerifyToken(url.t)#</cfoutput>";
        // Passing true to CSRFGenerateToken makes a new token, so the old one verifies before that
        // call and fails after it.
        assertEquals("YESNO", get("v.cfm", verify, "t=" + r[0], null));
        jar.clear(); // another session
        // A new session has no token, so both checks fail.
        assertEquals("NONO", get("v.cfm", verify, "t=" + r[0], null));
        assertTrue(get("n.cfm", "<cfapplication name=\"k2\"><cfset CSRFGenerateToken()>", null, null).contains("session scope is not enabled"));

        String page = get("a.cfm", app + "<cfset AjaxOnLoad('f')>", null, null);
        // The client id is read from the script the page writes for AjaxOnLoad.
        String id = page.replaceAll("(?s).*_cf_clientid='([0-9A-F]+)';.*", "$1");
        assertTrue(page, id.matches("[0-9A-F]{64}"));
        String call = app + "<cfset VerifyClient()>ok";
        assertEquals("ok", get("c.cfm", call, "_cf_clientid=" + id, null));
        assertEquals("ok", get("c.cfm", call, null, "_cf_clientid=" + id));
        assertTrue(get("c.cfm", call, null, null).contains("Client verification failed"));
        jar.clear();
        // The id belongs to the session whose cookies were just dropped, so it fails here.
        assertTrue(get("c.cfm", call, "_cf_clientid=" + id, null).contains("Client verification failed"));
        assertTrue(get("c2.cfm", "<cfapplication name=\"k3\"><cfset VerifyClient()>", null, null).contains("VerifyClient needs session or client management"));
    }

    @Test
    public void jsonSettingsAndScriptProtect() throws Exception {
        String json = "<cfoutput>#SerializeJSON({aB:'x'})#|#SerializeJSON(['y'], false, false)#|#DeserializeJSON(SerializeJSON({c:'z'})).c#</cfoutput>";
        assertEquals("{\"aB\":\"x\"}|[\"y\"]|z", get("j.cfm", json, null, null));
        assertEquals("&&{\"aB\":\"x\"}|[\"y\"]|z", get("j2.cfm", "<cfapplication name=\"j2\" securejson=\"true\" securejsonprefix=\"&&\">" + json, null, null));
        get("u/Application.cfc", "component { this.name = 'j3'; this.serialization.preserveCaseForStructKey = false; }", null, null);
        assertEquals("{\"AB\":\"x\"}|[\"y\"]|z", get("u/j.cfm", json, null, null));

        String form = "<cfapplication name=\"x\" scriptprotect=\"all\"><cfoutput>#form.f#</cfoutput>";
        // With scriptprotect set to all, the script tag name in the form value is replaced.
        assertEquals("<InvalidTag>alert(1)</script>", get("sp.cfm", form, null, "f=%3Cscript%3Ealert(1)%3C/script%3E"));
    }
}
