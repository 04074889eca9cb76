package coldfusion.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogManager;

import coldfusion.monitor.util.RequestMonitorData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server started as the README starts it, on a copy of the shipped server root. */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main server;

    /** Tomcat's JDK logging bound its console handler to this System.err; the next user makes its own. */
    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setDataSourceService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    private String[] get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

    @Test
    public void serverStartsAndServesTemplates() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File monitor = new File(lib, "neo-monitoring.xml");
        // Monitoring is switched on in the copied config so the heartbeat counts errors. $1 keeps
        // the tag text in front of the value.
        Files.writeString(monitor.toPath(), Files.readString(monitor.toPath()).replaceFirst("(monitoringenabled</string>\\s*<boolean>)false", "$1true"));
        File web = tmp.newFolder("web");
        Files.write(new File(web, "hello.cfm").toPath(), "<cfset n=\"World\"><cfoutput>Hello #n# #1+1#</cfoutput>".getBytes());
        Files.write(new File(web, "bad.cfm").toPath(), "a\n<cfset x = >\nb".getBytes());
        Files.write(new File(web, "undef.cfm").toPath(), "a\n<cfoutput>#nosuch#</cfoutput>".getBytes());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new Main(port, web, root);
        server.start();
        try {
            String[] r = get(port, "/hello.cfm");
            assertEquals("200", r[0]);
            assertEquals("Hello World 2", r[1]);
            r = get(port, "/bad.cfm");
            assertEquals("500", r[0]);
            assertTrue(r[1], r[1].contains("<h1>Invalid CFML construct found on line 2 at column 12.</h1>") && r[1].contains("bad.cfm: line 2"));
            r = get(port, "/undef.cfm");
            assertEquals("500", r[0]);
            // The "a" written before the error is not sent. The page is the error report only.
            assertTrue(r[1], r[1].contains("<h1>Variable nosuch is undefined.</h1>") && r[1].contains("undef.cfm: line 2") && !r[1].startsWith("a"));
            assertEquals("404", get(port, "/nothere.cfm")[0]);
            // The two 500s and the 404 make three.
            assertEquals("3.0", RequestMonitorData.getMonitoringService().getHeartBeat().get("ALLREQERRORCOUNT").toString());
        } finally {
            server.stop();
        }
        // Read after stop, once the server has written its log.
        String log = new String(Files.readAllBytes(new File(root, "logs/server.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Server started on port " + port));
        // The start writes password.properties into the copied lib.
        assertTrue(new File(lib, "password.properties").isFile());
    }

    @Test
    public void schedulerRunsTasksAtTheirTimeAndShutdownTasksOnStop() throws Exception {
        final List<String> ran = new ArrayList<String>();
        SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
        // Started before scheduling, so the timed task can run while the test waits.
        scheduler.start();
        scheduler.schedule(new Runnable() {
            public void run() {
                synchronized (ran) {
                    ran.add("later");
                    ran.notifyAll();
                }
            }
        }, System.currentTimeMillis() + 200);
        // This shutdown task fails on purpose. The next one must still run on stop.
        scheduler.scheduleForShutDown(new Runnable() {
            public void run() {
                throw new IllegalStateException("a failing task");
            }
        });
        scheduler.scheduleForShutDown(new Runnable() {
            public void run() {
                ran.add("shutdown");
            }
        });
        synchronized (ran) {
            assertTrue(ran.isEmpty());
            // Woken by the timed task, or it gives up after 5 s, in which case the assertion below
            // fails.
            ran.wait(5000);
        }
        scheduler.stop();
        // The timed task ran once, then stop ran the shutdown tasks. The failing one added nothing
        // and did not stop the rest.
        assertEquals("[later, shutdown]", ran.toString());
    }
}
