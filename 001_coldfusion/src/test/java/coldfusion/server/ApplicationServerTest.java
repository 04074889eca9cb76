package coldfusion.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.LogManager;

import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;

import coldfusion.rds.RdsServlet;
import coldfusion.util.PasswordUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Applications, sessions and client variables through requests to the started server, with a cookie jar. */
public class ApplicationServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main server;
    private int port;
    private File web;
    private File root;
    /**
     * Cookies are kept in the order they first came. A later Set-Cookie with the same name
     * replaces the value.
     */
    private final Map<String, String> jar = new LinkedHashMap<String, String>();

    @Before
    public void start() throws Exception {
        // Each test gets a fresh root and web folder, so no application, session or log carries
        // over.
        root = tmp.newFolder("serverroot");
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

    /** The body of the page (its text written to web/name first), sending and keeping the jar's cookies. */
    private String get(String name, String text) throws Exception {
        File page = new File(web, name);
        // Names like "b/getx.cfm" need their folder made first.
        page.getParentFile().mkdirs();
        // The template is written again on every call, so a later call with the same name serves
        // the new text.
        Files.write(page.toPath(), text.getBytes());
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + name).openConnection();
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            cookies.append(e.getKey()).append('=').append(e.getValue()).append("; ");
        }
        // With an empty jar the header is sent empty, which the server treats as no cookies.
        c.setRequestProperty("Cookie", cookies.toString());
        int status = c.getResponseCode();
        List<String> set = c.getHeaderFields().get("Set-Cookie");
        for (int i = 0; set != null && i < set.size(); i++) {
            String nv = set.get(i).split(";")[0];
            // Everything after the first '=' is the value, so a client cookie like "...&c=2" is
            // kept whole.
            jar.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
        byte[] b = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        // Trimmed because templates put out whitespace around their output.
        return new String(b, StandardCharsets.UTF_8).trim();
    }

    @Test
    public void applicationsSessionsAndClientVariables() throws Exception {
        // The session times out after one second. The 1500 ms sleep outlasts it, so the count
        // starts again at 1.
        String session = "<cfapplication name=\"a1\" sessionmanagement=\"yes\" sessiontimeout=\"#CreateTimeSpan(0,0,0,1)#\">"
                + "<cfset session.n = (session.n ?: 0) + 1><cfoutput>#session.n#</cfoutput>";
        assertEquals("1", get("s.cfm", session));
        assertEquals("2", get("s.cfm", session));
        Thread.sleep(1500);
        assertEquals("1", get("s.cfm", session));

        assertEquals("", get("setx.cfm", "<cfapplication name=\"a1\"><cfset application.x = 'hi'>"));
        // "A1" reaches a1's application scope. b1 in the next line has its own scope, so it sees
        // no x.
        assertEquals("hi", get("getx.cfm", "<cfapplication name=\"A1\"><cfoutput>#application.x#</cfoutput>"));
        assertEquals("none", get("b/getx.cfm", "<cfapplication name=\"b1\"><cfoutput>#application.x ?: 'none'#</cfoutput>"));
        assertEquals("", get("log.cfm", "<cfapplication name=\"a1\"><cflog file=\"t1\" text=\"hello\" type=\"warning\">"));
        String log = Files.readString(new File(root, "logs/t1.log").toPath());
        // The log line carries the level as WARN and the application as "A1", though log.cfm names
        // it a1.
        assertTrue(log, log.contains("\"WARN\",") && log.contains("\"A1\",\"hello\""));
        get("err.cfm", "<cfapplication name=\"a1\"><cfoutput>#nosuch#</cfoutput>");
        log = Files.readString(new File(root, "logs/exception.log").toPath());
        assertTrue(log, log.contains("\"ERROR\",") && log.contains("\"A1\",\"Variable nosuch is undefined.\""));
        // ApplicationStop drops the application scope, so x is gone for the next request.
        assertEquals("", get("stop.cfm", "<cfapplication name=\"a1\"><cfset ApplicationStop()>"));
        assertEquals("none", get("getx2.cfm", "<cfapplication name=\"a1\"><cfoutput>#application.x ?: 'none'#</cfoutput>"));

        String client = "<cfapplication name=\"c1\" clientmanagement=\"yes\" clientstorage=\"cookie\">"
                + "<cfset client.c = (client.c ?: 0) + 1><cfoutput>#client.c# #GetClientVariablesList()# #client.hitcount#</cfoutput>";
        // "1 c 1": the counter, then the variable list holding only c and not hitcount, then the
        // hit count.
        assertEquals("1 c 1", get("c.cfm", client));
        assertEquals("2 c 2", get("c.cfm", client));
        // With cookie storage the client variables travel in the CFCLIENT_C1 cookie.
        assertTrue(jar.toString(), jar.get("CFCLIENT_C1").endsWith("&c=2"));
    }

    @Test
    public void twoApplicationsKeepTheirSessionsUnderTheSameIdCookies() throws Exception {
        String a = "<cfapplication name=\"two1\" sessionmanagement=\"yes\"><cfset session.n = (session.n ?: 0) + 1><cfoutput>#session.n#</cfoutput>";
        String b = "<cfapplication name=\"two2\" sessionmanagement=\"yes\"><cfset session.n = (session.n ?: 0) + 1><cfoutput>#session.n#</cfoutput>";
        // Both applications share the CFID/CFTOKEN cookies, yet each keeps its own count: 1, 1, 2,
        // 2.
        assertEquals("1 1 2 2", get("a.cfm", a) + " " + get("b.cfm", b) + " " + get("a.cfm", a) + " " + get("b.cfm", b));
    }

    @Test
    public void sessionLockIsThatOfOneSession() throws Exception {
        String app = "<cfapplication name=\"l1\" sessionmanagement=\"yes\">";
        get("hold.cfm", app + "<cfthread name=\"h\"><cflock scope=\"session\" timeout=\"5\"><cfset sleep(2000)></cflock></cfthread><cfset sleep(300)>");
        Map<String, String> first = new LinkedHashMap<String, String>(jar);
        // With no cookies the request gets a new session, so its lock is free and the lock is
        // taken.
        jar.clear();
        String tryLock = app + "<cflock scope=\"session\" timeout=\"0.3\" throwontimeout=\"no\"><cfset got = 1></cflock><cfoutput>#IsDefined('got')#</cfoutput>";
        assertEquals("YES", get("try.cfm", tryLock));
        jar.putAll(first);
        // Back in the holder's session, the 0.3 s wait ends first and got stays undefined.
        assertEquals("NO", get("try.cfm", tryLock));
    }

    @Test
    public void applicationComponent() throws Exception {
        get("cfc/Application.cfc", "component { this.name = 'cfcapp'; this.sessionManagement = true; this.sessionTimeout = createTimeSpan(0,0,0,1);"
                + " this.clientManagement = true; function onApplicationStart() { application.started = (application.started ?: 0) + 1; }"
                + " function onSessionStart() { session.s = 'new'; } function onSessionEnd(s, a) { writeOutput('end' & s.n & a.started & ' '); }"
                + " function onApplicationEnd(a) { ApplicationStop(); writeOutput('appEnd' & a.started); } }");
        get("cfc2/Application.cfc", "component { this.name = 'cfcapp2'; this.serialization.preserveCaseForQueryColumn = true;"
                + " this.serialization.serializeQueryAs = 'struct'; this.inmemoryfilesystem.enabled = false; }");
        String page = "<cfset session.n = (session.n ?: 0) + 1><cfset client.c = (client.c ?: 0) + 1>"
                + "<cfoutput>#session.n# #session.s# #application.started# #client.c# #GetApplicationMetadata().name#</cfoutput><cfset session.s = 'old'>";
        // The session starts with s='new'. The page then sets s='old', which the second request
        // shows.
        assertEquals("1 new 1 1 cfcapp", get("cfc/s.cfm", page));
        assertEquals("2 old 1 2 cfcapp", get("cfc/s.cfm", page));
        Thread.sleep(1500);
        // The expired session's onSessionEnd writes "end" with n=2 and started=1 into this
        // request. A new session follows. Client variables outlive sessions, so c goes on to 3.
        assertEquals("end21 1 new 1 3 cfcapp", get("cfc/s.cfm", page));
        get("cfc/setx.cfm", "<cfset application.x = 'hi'>");
        assertEquals("hi", get("cfc/getx.cfm", "<cfoutput>#application.x ?: 'none'#</cfoutput>"));
        assertEquals("none", get("cfc2/getx.cfm", "<cfoutput>#application.x ?: 'none'#</cfoutput>"));
        // settings given as booleans
        assertEquals("[{\"ColA\":\"x\"}]", get("cfc2/j.cfm", "<cfset q = QueryNew('ColA')><cfset QueryAddRow(q)><cfset QuerySetCell(q, 'ColA', 'x')>"
                + "<cfoutput>#SerializeJSON(q)#</cfoutput>"));
        assertTrue(get("cfc2/ram.cfm", "<cfset FileWrite('ram://x.txt', 'x')>").contains("in-memory file system is disabled"));
        // onApplicationEnd writes appEnd with started=1.
        assertEquals("appEnd1", get("cfc/stop.cfm", "<cfset ApplicationStop()>"));
        // The restarted application counts started from 1 again and brings a new session. The
        // client count goes on to 4.
        assertEquals("1 new 1 4 cfcapp", get("cfc/s.cfm", page));
    }

    @Test
    public void callsOfOneInstanceAtOnceHaveTheirOwnArgumentsAndLocals() throws Exception {
        new File(web, "svc").mkdirs();
        // onApplicationStart sleeps and echo sleeps between setting its local and returning. That
        // way the four calls overlap on the one Svc instance.
        Files.writeString(new File(web, "svc/Application.cfc").toPath(), "component { this.name = 'svcapp';"
                + " function onApplicationStart() { sleep(300); application.svc = new Svc(); } }");
        Files.writeString(new File(web, "svc/Svc.cfc").toPath(), "component { function echo(required string who) {"
                + " var mine = arguments.who; sleep(300); return mine & '/' & arguments.who; } }");
        Files.writeString(new File(web, "svc/e.cfm").toPath(), "<cfoutput>#application.svc.echo(url.who)#</cfoutput>");
        // Four threads, so all four requests are in flight at once.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<Future<String>>();
        for (String who : new String[] { "aa", "bb", "cc", "dd" }) {
            answers.add(pool.submit(() -> new String(new URL("http://127.0.0.1:" + port + "/svc/e.cfm?who=" + who).openStream().readAllBytes(),
                    StandardCharsets.UTF_8).trim()));
        }
        StringBuilder all = new StringBuilder();
        for (Future<String> a : answers) {
            all.append(a.get()).append(' ');
        }
        pool.shutdown();
        assertEquals("aa/aa bb/bb cc/cc dd/dd", all.toString().trim());
    }

    @Test
    public void clientVariablesInADatasource() throws Exception {
        // Needs a local PostgreSQL with the cftest role. If there is none, the test is skipped,
        // not failed. The database and role are made again on every run.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "cftest", "cftest");
                Statement s = admin.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS cfclient");
            s.execute("DROP ROLE IF EXISTS cfclient");
            s.execute("CREATE ROLE cfclient LOGIN PASSWORD 'cfclientpw'");
            s.execute("GRANT cfclient TO cftest");
            s.execute("CREATE DATABASE cfclient OWNER cfclient");
        } catch (SQLException e) {
            Assume.assumeNoException("PostgreSQL with the role cftest is not running (.ci/run starts it)", e);
        }
        ConfigMap ds = new ConfigMap();
        ds.put("name", "cs");
        ds.put("driver", "PostgreSQL");
        ds.put("class", "org.postgresql.Driver");
        ds.put("url", "jdbc:postgresql://127.0.0.1:5432/cfclient");
        ds.put("username", "cfclient");
        // The datasource password is given encrypted with the running server's seed.
        ds.put("password", PasswordUtils.encryptPassword("cfclientpw", PasswordUtils.getInstance().getSeedValue()));
        ds.put("clientinfo", new ConfigMap());
        // The flag is set only around this change and cleared right after.
        RdsServlet.setAuthenticated(true);
        ServiceFactory.getDataSourceService().getDatasources().put("cs", ds);
        RdsServlet.setAuthenticated(false);
        String page = "<cfapplication name=\"d1\" clientmanagement=\"yes\" clientstorage=\"cs\">"
                + "<cfset client.c = (client.c ?: 0) + 1><cfoutput>#client.c#</cfoutput>";
        assertEquals("1", get("d.cfm", page));
        assertEquals("2", get("d.cfm", page));
        // Client variables kept in the datasource travel in no CFCLIENT cookie.
        assertTrue(jar.toString(), !jar.containsKey("CFCLIENT_D1"));
        // Without CFID the server sees a new client, whose count starts again at 1.
        jar.remove("CFID");
        assertEquals("1", get("d.cfm", page));
        // the application's datasource is cfquery's default
        assertEquals("1", get("q.cfm", "<cfapplication name=\"d2\" datasource=\"cs\"><cfquery name=\"q\">SELECT count(*) AS n FROM CDATA WHERE app = 'd2'</cfquery>"
                + "<cfoutput>#q.n + 1#</cfoutput>"));
        // a query cached in the application's own cache
        get("dc/Application.cfc", "component { this.name = 'dc'; this.datasource = 'cs'; this.cache = {useInternalQueryCache = false}; }");
        String cached = "<cfquery name=\"q\" cachedwithin=\"#CreateTimeSpan(0,0,1,0)#\">SELECT random() AS r</cfquery><cfoutput>#q.r#</cfoutput>";
        String r = get("dc/c.cfm", cached);
        // random() repeating on the second request shows the result came from the cache.
        assertTrue(r, r.matches("0\\.[0-9]+") && r.equals(get("dc/c.cfm", cached)));
    }

    @Test
    public void applicationEventsReachListeners() throws Exception {
        final StringBuilder events = new StringBuilder();
        EventListeners.addApplicationEventListener(new ApplicationEventListener() {
            private void add(String event, ApplicationScope app) {
                if (app.getName().equals("e1")) {
                    // Only e1 is recorded: each event name followed by its sessionmanagement
                    // setting.
                    events.append(event).append(app.getApplicationSettingsMap().get("sessionmanagement")).append(' ');
                }
            }
            public void beforeApplicationStart(ApplicationScope app) { add("beforeStart", app); }
            public void onApplicationStart(ApplicationScope app) { add("start", app); }
            public void onApplicationChange(ApplicationScope app) { add("change", app); }
            public void beforeApplicationStop(ApplicationScope app) { add("beforeStop", app); }
            public void onApplicationStop(ApplicationScope app) { add("stop", app); }
        });
        // the same settings again (a struct among them) are no change
        get("e.cfm", "<cfapplication name=\"e1\" sessioncookie=\"#{httponly=true}#\">");
        get("e.cfm", "<cfapplication name=\"e1\" sessioncookie=\"#{httponly=true}#\">");
        get("e2.cfm", "<cfapplication name=\"e1\" sessionmanagement=\"yes\"><cfset ApplicationStop()>");
        // The second identical request adds no event. The third turns sessionmanagement on, which
        // is a change, and ApplicationStop then gives both stop events.
        assertEquals("beforeStartfalse startfalse changetrue beforeStoptrue stoptrue", events.toString().trim());
        // an application whose timeout passed stops when another request comes
        get("e3.cfm", "<cfapplication name=\"e1\" applicationtimeout=\"#CreateTimeSpan(0,0,0,1)#\">");
        // e3's application timeout is one second, and the sleep outlasts it.
        Thread.sleep(1500);
        events.setLength(0);
        get("e4.cfm", "<cfapplication name=\"other\">");
        // A request for another application stops e1. e3 set no sessionmanagement, so the value is
        // false.
        assertEquals("beforeStopfalse stopfalse", events.toString().trim());
    }

    @Test
    public void sessionFunctionsAndErrors() throws Exception {
        String app = "<cfapplication name=\"r1\" sessionmanagement=\"yes\" clientmanagement=\"yes\">";
        // session.cfid is numeric here, so the rotated id can be predicted.
        int cfid = Integer.parseInt(get("a.cfm", app + "<cfset session.k = 1><cfoutput>#session.cfid#</cfoutput>"));
        String rotated = get("rot.cfm", app + "<cfset SessionRotate()><cfoutput>#session.k# #session.cfid# #session.urltoken#</cfoutput>");
        // SessionRotate keeps the data and gives CFID one higher. CFTOKEN is the cookie as the
        // rotating response left it.
        assertEquals("1 " + (cfid + 1) + " CFID=" + (cfid + 1) + "&CFTOKEN=" + jar.get("CFTOKEN"), rotated);
        assertEquals("1 " + (cfid + 1), get("k.cfm", app + "<cfoutput>#session.k# #session.cfid#</cfoutput>"));
        // After SessionInvalidate the session scope is empty, cfid included.
        assertEquals("0 NO", get("inv.cfm", app + "<cfset SessionInvalidate()><cfoutput>#StructCount(session)# #StructKeyExists(session, 'cfid')#</cfoutput>"));
        assertEquals("new", get("k2.cfm", app + "<cfoutput>#session.k ?: 'new'#</cfoutput>"));
        // y is deleted once (YES) and is then gone (NO). cfid can't be deleted (NO). Only x is
        // left.
        assertEquals("YES NO NO x", get("del.cfm", app + "<cfset client.x = 1><cfset client.y = 2><cfoutput>#DeleteClientVariable('y')# "
                + "#DeleteClientVariable('y')# #DeleteClientVariable('cfid')# #GetClientVariablesList()#</cfoutput>"));
        assertTrue(get("cx.cfm", app + "<cfset client.s = {a=1}>").contains("client variable s is not a simple value"));
        assertTrue(get("ls.cfm", "<cfapplication name=\"r3\" loginstorage=\"file\">").contains("login storage file is not valid"));
        // a login kept in the session (cflogin leaves the request's application as it is)
        String login = "<cfapplication name=\"r6\" sessionmanagement=\"yes\" loginstorage=\"session\">";
        assertEquals("u", get("in.cfm", login + "<cflogin><cfloginuser name=\"u\" password=\"p\" roles=\"r\"></cflogin><cfoutput>#GetAuthUser()#</cfoutput>"));
        // With loginstorage session, the login is kept under CFAUTHORIZATION_ plus the application
        // name.
        assertEquals("u YES", get("who.cfm", login + "<cfoutput>#GetAuthUser()# #StructKeyExists(session, 'CFAUTHORIZATION_r6')#</cfoutput>"));
        // cookie settings given as booleans
        assertTrue(get("ck.cfm", "<cfapplication name=\"r5\" sessionmanagement=\"yes\" sessioncookie=\"#{httponly=false, secure=false}#\">"
                + "<cfoutput>#session.cfid#</cfoutput>").matches("[0-9]+"));
        assertTrue(get("md.cfm", "<cfapplication name=\"r4\"><cfset SessionGetMetadata()>").contains("session scope is not enabled"));
    }
}
