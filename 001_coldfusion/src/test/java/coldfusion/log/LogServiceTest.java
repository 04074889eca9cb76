package coldfusion.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.LogTag;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LogService started on a copy of the shipped server root, as the server starts it. */
public class LogServiceTest {

    /**
     * Each test gets a fresh folder, so logs and config written by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private File config;
    private LogService service;

    @Before
    public void startOnCopy() throws Exception {
        root = tmp.newFolder("serverroot");
        new File(root, "lib").mkdirs();
        config = new File(root, "lib/neo-logging.xml");
        // Tests that change settings rewrite this copy, never the shipped file under serverroot.
        Files.copy(new File("serverroot/lib/neo-logging.xml").toPath(), config.toPath());
        service = start();
    }

    /**
     * Called again, this builds a new service on the same config file, which stands in for a
     * server restart. The newest service becomes the one ServiceFactory holds.
     */
    private LogService start() throws Exception {
        LogService s = new LogService(config, new File(root, "logs").getPath());
        s.start();
        ServiceFactory.setLoggingService(s);
        return s;
    }

    @After
    public void enableAgain() {
        // MAIL_LOG is a static shared by every test, so a test that leaves it disabled would
        // silence mail logging for the tests after it.
        CFLogs.MAIL_LOG.setLoggingEnabled(true);
    }

    private List<String> lines(String log) throws Exception {
        return Files.readAllLines(new File(root, "logs/" + log).toPath());
    }

    @Test
    public void applicationLogGetsCsvLine() throws Exception {
        CFLogs.APPLICATION_LOG.info("hi");
        List<String> lines = lines("application.log");
        // The first line of a new log is the CSV header.
        assertEquals("\"severity\",\"thread\",\"date\",\"time\",\"application\",\"message\"", lines.get(0));
        // The application column stays empty (",,") because info() passes no application name.
        assertTrue(lines.get(1), lines.get(1).matches("\"INFO\",\"[^\"]+\",\"\\d\\d/\\d\\d/\\d\\d\",\"\\d\\d:\\d\\d:\\d\\d\",,\"hi\""));
    }

    @Test
    public void cflogWritesUserLog() throws Exception {
        LogTag tag = new LogTag();
        tag.setFile("t1");
        tag.setText("hello");
        tag.setType("warning");
        // With application off, the application column is empty, hence the ",," before the
        // message.
        tag.setApplication(false);
        tag.doStartTag();
        List<String> lines = lines("t1.log");
        assertTrue(lines.get(1), lines.get(1).startsWith("\"WARN\",") && lines.get(1).endsWith(",,\"hello\""));
    }

    @Test
    public void throwablesGoToExceptionLogOnly() throws Exception {
        CFLogs.APPLICATION_LOG.warn("quiet");
        // The throwable must reach exception.log with its stack trace, while application.log gets
        // only the message. The warning above must stay out of exception.log.
        CFLogs.APPLICATION_LOG.applog("error", "APP", "boom", new IllegalStateException("bad"));
        String app = String.join("\n", lines("application.log"));
        String exc = String.join("\n", lines("exception.log"));
        assertTrue(app, app.endsWith(",\"APP\",\"boom\"") && !app.contains("IllegalStateException"));
        assertTrue(exc, exc.contains("\"boom\"\njava.lang.IllegalStateException: bad\n\tat ") && !exc.contains("quiet"));
    }

    @Test
    public void consoleShownWhileRunning() throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(console, true));
        // System.out is restored in finally so a failed wait cannot leave later tests writing into
        // this buffer.
        try {
            service.setConsoleVisible(true);
            CFLogs.SERVER_LOG.warn("shown");
            // The line may reach the console after warn() returns. Polling waits up to 50 × 20 ms
            // = 1 s.
            for (int i = 0; i < 50 && !console.toString().contains("shown"); i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        // "(?s)" lets "." cross line breaks. "\R" accepts any line terminator.
        assertTrue(console.toString(), console.toString().matches("(?s).*WARN \\[main\\] - shown\\R.*"));
    }

    @Test
    public void disabledLogStaysOffAfterRestart() throws Exception {
        // The name is given in a different case than the lookup below, so log names are matched
        // without regard to case.
        service.disableLogging("MAIL.log");
        // The static flag is turned back on first, so the false below can only come from the
        // setting stored in the file and read by the restart.
        CFLogs.MAIL_LOG.setLoggingEnabled(true);
        service = start();
        assertFalse(service.isLoggingEnable("mail.log"));
        CFLogs.MAIL_LOG.info("x");
        assertFalse(new File(root, "logs/mail.log").exists());
    }

    @Test
    public void unknownPriorityIsRefused() throws Exception {
        try {
            service.setPriority("bogus");
            fail();
        } catch (LogService.UnknownPriorityException e) {
            assertEquals("bogus", e.priority);
        }
        // A refused priority is not stored, so a restart still reads the default.
        assertEquals("Information", start().getPriority());
    }

    @Test
    public void settingsKeepTheirTypesInTheFile() throws Exception {
        ConfigMap m = new ConfigMap();
        m.put("k", "v");
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("b", Boolean.TRUE);
        settings.put("s", "x");
        settings.put("n", 10.0);
        settings.put("m", m);
        service.setSettings(settings); // each put on the listened map stores the file

        Map read = start().getSettings();
        // The key was stored as "b", so the read map is case-insensitive. Boolean, String, Double
        // and nested ConfigMap all keep their types through the file.
        assertEquals(Boolean.TRUE, read.get("B"));
        assertEquals("x", read.get("s"));
        assertEquals(Double.valueOf(10.0), read.get("n"));
        assertEquals("v", ((ConfigMap) read.get("m")).get("k"));
        assertTrue(read.get("m") instanceof ConfigMap);
    }
}
