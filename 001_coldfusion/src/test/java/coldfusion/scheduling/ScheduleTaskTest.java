package coldfusion.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.featurerouter.FeatureRouter.FeatureNotAllowedException;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.LogManager;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.TriggerUtils;
import org.quartz.spi.OperableTrigger;

/** Scheduled tasks on the started server, driven by cfschedule in a template. */
public class ScheduleTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main server;
    private File root;
    private File web;
    private int port;

    @After
    public void clearServices() throws Exception {
        // Every test stops its server and resets logging and all static services, so the next
        // start begins from nothing.
        if (server != null) {
            server.stop();
        }
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setCronService(null);
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setDataSourceService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
        ServiceFactory.setLicenseService(null);
    }

    private void start() throws Exception {
        server = new Main(port, web, root);
        server.start();
    }

    /** A server root with the shipped lib, an empty web root and a free port. */
    private void newServerRoot() throws Exception {
        root = tmp.newFolder("serverroot");
        // This is relative to the working directory.
        Path shipped = new File("serverroot/lib").toPath();
        try (Stream<Path> files = Files.walk(shipped)) {
            // walk yields the lib folder itself first: its relative path is empty and resolves to
            // lib, so that directory is created before any file inside it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, root.toPath().resolve("lib").resolve(shipped.relativize(p).toString()));
            }
        }
        web = tmp.newFolder("web");
        // Port 0 lets the system pick a free port, which is read and then released for the server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    /**
     * The query's a selects the branch in s.cfm and t names the task; the output comes back
     * trimmed.
     */
    private String schedule(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/s.cfm?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private String waitFor(File file) throws Exception {
        // This waits at most 100 × 100 ms = 10 s, then reads regardless and throws if the file
        // never came.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file.toPath()).trim();
    }

    @Test
    public void taskRunsPausesResumesSurvivesRestartAndIsDeleted() throws Exception {
        newServerRoot();
        File out = tmp.newFolder("out");
        Files.writeString(new File(web, "target.cfm").toPath(), "<cfoutput>hit #url.n#</cfoutput>");
        // It throws on the first run in its application only, so the task's single retry is the
        // run that publishes. The relative href is there for resolveurl.
        Files.writeString(new File(web, "link.cfm").toPath(), "<cfapplication name='l'><cfif not isDefined('application.seen')><cfset application.seen = 1>"
                + "<cfthrow message='first run fails'></cfif><a href=\"x.cfm\">");
        Files.writeString(new File(web, "s.cfm").toPath(), "<cftry><cfif url.a eq 'update'>"
                + "<cfschedule action='update' task='Ping' url='http://127.0.0.1:#cgi.server_port#/target.cfm?n=1' interval='5'"
                + " publish='yes' path='" + out + "' file='ping.txt' overwrite='yes'>"
                + "<cfelseif url.a eq 'more'><cfschedule action='update' task='More' url='http://127.0.0.1:#cgi.server_port#/link.cfm'"
                + " interval='60' publish='yes' path='" + out + "' file='more.txt' resolveurl='yes' retrycount='1' exclude='#url.x#'>"
                + "<cfelseif url.a eq 'chain'><cfschedule action='update' task='Next' url='http://127.0.0.1/' oncomplete='Ping'>"
                + "<cfelseif url.a eq 'dated'><cfschedule action='update' task='Dated' url='http://127.0.0.1/' interval='60'"
                + " startdate='12/31/2030' starttime='09:00' enddate='1/15/2031' endtime='17:30'>"
                + "<cfelseif url.a eq 'dates'><cfschedule action='list' task='Dated' result='q'>"
                + "<cfoutput>#q.startdate#|#q.starttime#|#q.enddate#|#q.endtime#</cfoutput>"
                + "<cfelseif url.a eq 'nourl'><cfschedule action='update' task='NoUrl' interval='60'>"
                + "<cfelseif url.a eq 'list'><cfschedule action='list' task='ping' result='q'><cfoutput>#q.recordcount# #q.STATUS#</cfoutput>"
                + "<cfelse><cfschedule action='#url.a#' task='#url.t#'></cfif>"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>");
        // Tasks are stored in this file and read back at start.
        File config = new File(root, "lib/neo-cron.xml");
        start();
        assertEquals("", schedule("a=update"));
        File published = new File(out, "ping.txt");
        assertEquals("hit 1", waitFor(published));
        assertEquals("1 Running", schedule("a=list"));
        // Task names ignore case: PING and ping address Ping.
        assertEquals("", schedule("a=pause&t=PING"));
        assertEquals("1 Paused", schedule("a=list"));
        assertEquals("", schedule("a=resume&t=ping"));
        assertEquals("1 Running", schedule("a=list"));

        // Advanced features are refused with no licence: chained tasks and the cluster.
        assertTrue(schedule("a=chain"), schedule("a=chain").contains("not available in the Standard edition"));
        CronServiceImpl cron = (CronServiceImpl) ServiceFactory.getCronService();
        try {
            cron.setClusterDsnName("pg", false);
            fail();
        } catch (FeatureNotAllowedException e) {
        }
        // Each advanced setting alone is enough to be refused.
        String[][] advanced = { { "eventhandler", "h.cfc" }, { "onexception", "refire" }, { "misfire", "fire_now" }, { "mode", "application" } };
        for (String[] setting : advanced) {
            ScheduleTagData task = new ScheduleTagData();
            task.setTask("Next");
            task.setUrl("http://127.0.0.1/");
            task.put(setting[0], setting[1]);
            task.init();
            try {
                cron.updateTask(task);
                fail(setting[0]);
            } catch (FeatureNotAllowedException e) {
            }
        }
        assertEquals("The scheduled task nosuch does not exist.", schedule("a=delete&t=nosuch"));

        // No run on an excluded day; a failed run is tried again; the published links are resolved.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // Today's date falls in the excluded range, so in 1.5 s no run publishes more.txt.
        assertEquals("", schedule("a=more&x=1/1/2000,%20" + today + "%20to%20" + today));
        Thread.sleep(1500);
        File more = new File(out, "more.txt");
        assertFalse(more.exists());
        // With only dates in 2000 excluded, the task runs, fails once, is retried, and publishes
        // with the link made absolute.
        assertEquals("", schedule("a=more&x=1/1/2000%20to%201/2/2000"));
        assertEquals("<a href=\"http://127.0.0.1:" + port + "/x.cfm\">", waitFor(more));
        assertEquals("", schedule("a=delete&t=More"));

        // A task with dates is stored and comes back with them; an update without url is refused.
        String dates = "{ts '2030-12-31 00:00:00'}|{ts '1899-12-30 09:00:00'}|{ts '2031-01-15 00:00:00'}|{ts '1899-12-30 17:30:00'}";
        // The dates come back at midnight and the times on 1899-12-30.
        assertEquals("", schedule("a=dated"));
        assertEquals(dates, schedule("a=dates"));
        assertEquals("The attribute url is required for the action update.", schedule("a=nourl"));

        // The published file is removed so that the wait after restart sees a new run of the
        // reloaded task.
        server.stop();
        assertTrue(published.delete());
        start();
        assertEquals(dates, schedule("a=dates"));
        // The refused update without url was never stored.
        assertFalse(Files.readString(config.toPath()).contains("NoUrl"));
        assertEquals("1 Running", schedule("a=list"));
        assertEquals("hit 1", waitFor(published));
        // Loading the config again replaces the tasks Quartz has and keeps them stored.
        ((CronServiceImpl) ServiceFactory.getCronService()).load();
        assertEquals("1 Running", schedule("a=list"));
        assertTrue(Files.readString(config.toPath()).contains("Ping"));
        // The chained task Next was refused, so it never reached the config.
        assertFalse(Files.readString(config.toPath()).contains("Next"));
        assertEquals("", schedule("a=delete&t=Ping"));
        // With no task the list shows only the record count 0.
        assertEquals("0", schedule("a=list").trim());
        assertFalse(Files.readString(config.toPath()).contains("Ping"));
    }

    @Test
    public void monthlyTaskRunsItsRepeatCount() throws Exception {
        ScheduleTagData task = new ScheduleTagData();
        task.setTask("Monthly");
        task.setUrl("http://127.0.0.1/");
        task.setInterval("monthly");
        task.setRepeat("3");
        task.setStartdate(new SimpleDateFormat("MM/dd/yyyy").parse("01/15/2031"));
        task.init();
        // Up to 10 fire times are asked for, but the repeat count stops at 3.
        assertEquals(3, TriggerUtils.computeFireTimes((OperableTrigger) task.getTrigger(), null, 10).size());
    }

    @Test
    public void pausingAGroupLeavesAGroupWhoseNameHoldsIt() throws Exception {
        newServerRoot();
        start();
        CronServiceImpl cron = (CronServiceImpl) ServiceFactory.getCronService();
        String[] groups = { "Rep", "Reports" };
        for (String group : groups) {
            ScheduleTagData task = new ScheduleTagData();
            task.setTask("T" + group);
            task.setGroup(group);
            task.setUrl("http://127.0.0.1/");
            task.setInterval("3600");
            task.init();
            cron.updateTask(task);
        }
        // The group is matched by its whole name: "Reports" begins with "Rep" yet stays running.
        cron.pauseAllTasks("Rep", "server", true);
        assertTrue(cron.isTaskPaused("TRep", "Rep", "server"));
        assertFalse(cron.isTaskPaused("TReports", "Reports", "server"));
    }
}
