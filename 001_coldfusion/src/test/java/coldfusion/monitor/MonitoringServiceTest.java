package coldfusion.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.server.RuntimeService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.PasswordUtils;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The monitoring service as the server starts it, fed by the request and function hooks. */
public class MonitoringServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File lib;
    private File config;
    private final CFPage page = new CFPage() {};

    @Before
    public void setUp() throws Exception {
        if (lib == null) {
            lib = tmp.newFolder("lib");
            Files.writeString(new File(lib, "seed.properties").toPath(), "seed=0123456789ABCDEF\nalgorithm=AES/CBC/PKCS5Padding\n");
            final String root = tmp.getRoot().getPath();
            ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {RuntimeService.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getRootDir")) return root;
                        if (method.getName().equals("getLibDir")) return lib.getPath();
                        throw new UnsupportedOperationException(method.getName());
                    }));
            final Timer timer = new Timer(true);
            ServiceFactory.setSchedulerService(new SchedulerService() {
                public void schedule(final Runnable task, long when) {
                    timer.schedule(new TimerTask() {
                        public void run() {
                            task.run();
                        }
                    }, new Date(when));
                }

                public void scheduleForShutDown(Runnable task) {
                    Runtime.getRuntime().addShutdownHook(new Thread(task));
                }
            });
            PasswordUtils.getInstance(root);
        }
        config = tmp.newFile();
        config.delete();
        PageStatDictionary.getInstance().clear();
    }

    private MonitoringServiceImpl started() throws Exception {
        MonitoringServiceImpl service = new MonitoringServiceImpl(config);
        service.start();
        return service;
    }

    private static Map find(List entries, String templatePath) {
        for (Object o : entries) {
            if (templatePath.equals(((Map) o).get("TEMPLATEPATH"))) return (Map) o;
        }
        throw new AssertionError(templatePath + " not in " + entries);
    }

    /** Off without a file; startMonitoring survives a restart; a slow and a failing page are named. */
    @Test
    public void monitorsTheRequestsOfTheServer() throws Exception {
        MonitoringServiceImpl service = started();
        assertFalse(service.isMonitoringEnabled());
        assertTrue(RequestMonitorEventProcessor.onRequestStart("/off.cfm", "/w/off.cfm"));
        page.ImageNew();
        RequestMonitorEventProcessor.onRequestEnd(null);
        assertTrue(service.getRequestDetails("", null).isEmpty());

        service.startMonitoring();
        assertTrue(Files.readString(config.toPath()).contains("monitoringenabled"));
        service = started();
        assertTrue(service.isMonitoringEnabled());

        RequestMonitorEventProcessor.onRequestStart("/slow.cfm", "/w/slow.cfm");
        page.ImageNew();
        page.GetReadableImageFormats();
        assertEquals("/w/slow.cfm", ((Map) service.getAllActiveRequests().get(0)).get("TEMPLATEPATH"));
        Thread.sleep(60);
        RequestMonitorEventProcessor.onRequestEnd(null);
        RequestMonitorEventProcessor.onRequestStart("/fail.cfm", "/w/fail.cfm");
        try {
            page.ImageNew(null);
            fail();
        } catch (RuntimeException e) {
            RequestMonitorEventProcessor.onRequestEnd(e);
        }

        assertTrue(service.getAllActiveRequests().isEmpty());
        assertEquals("/w/slow.cfm", ((Map) service.getTopSlowRequests().get(0)).get("TEMPLATEPATH"));
        assertEquals(1, service.getAverageSlowRequestInvocationData("/w/slow.cfm", "").size());
        assertTrue(service.getAverageSlowRequestInvocationData("/w/slow.cfm", "ImageNew").isEmpty());
        assertEquals(Long.valueOf(1), find(service.getRequestWithErrors(), "/w/fail.cfm").get("COUNT"));
        assertEquals(Double.valueOf(1), service.getHeartBeat().get("ALLREQERRORCOUNT"));
        List calls = (List) ((Map) service.getRequestDetails("/w/slow.cfm", "").get(0)).get("FUNCTIONCALLS");
        assertEquals("ImageNew", ((Map) calls.get(0)).get("NAME"));
        assertEquals("GetReadableImageFormats", ((Map) calls.get(1)).get("NAME"));
        Map failed = (Map) ((List) ((Map) service.getRequestDetails("/w/fail.cfm", "").get(0)).get("FUNCTIONCALLS")).get(0);
        assertEquals(Long.valueOf(1), failed.get("CALLS"));
        assertEquals(Long.valueOf(0), failed.get("COMPLETED"));
        assertTrue(service.getThreadDetails("/w/slow.cfm", 3).isEmpty());
    }

    @Test
    public void scheduledTaskRepeatsUntilCancelled() throws Exception {
        MonitoringServiceImpl service = started();
        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        service.scheduleTask(task, 100);
        Thread.sleep(550);
        service.cancelTask(task);
        int seen = runs.get();
        assertTrue("runs " + seen, seen >= 3);
        Thread.sleep(300);
        assertTrue(runs.get() <= seen + 1);
    }

    @Test
    public void aliasesAndSettingsPersist() throws Exception {
        MonitoringServiceImpl service = started();
        Map alias = new HashMap();
        alias.put("TEMPLATEPATH", "/w/a.cfm");
        alias.put("ALIASNAME", "Home");
        alias.put("PARAMETERS", "x=1");
        service.addAlias(alias);
        Map settings = new HashMap();
        settings.put("excludemonitortemplatepaths", "/w/private/ , /w/private/");
        service.setMonitorSettings(settings);
        service = started();
        assertEquals("Home", ((Map) service.getAliasSettings().get(0)).get("ALIASNAME"));
        assertEquals(1, service.getExcludeList().length);
        service.startMonitoring();
        RequestMonitorEventProcessor.onRequestStart("/private/x.cfm", "/W/Private/x.cfm");
        RequestMonitorEventProcessor.onRequestEnd(null);
        assertTrue(service.getRequestDetails("", null).isEmpty());
    }

    /** Started only when its setting says so; then it answers on 127.0.0.1. */
    @Test
    public void monitoringServerAnswersOnLoopback() throws Exception {
        Files.writeString(new File(lib, "jetty.xml").toPath(), "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"https://jetty.org/configure_10_0.dtd\">\n"
                + "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Call name=\"addConnector\"><Arg>"
                + "<New class=\"org.eclipse.jetty.server.ServerConnector\"><Arg name=\"server\"><Ref refid=\"Server\"/></Arg>"
                + "<Set name=\"host\">127.0.0.1</Set><Set name=\"port\">0</Set></New></Arg></Call></Configure>\n");
        MonitoringServiceImpl service = started();
        assertFalse(service.isMonitoringServerRunning());
        service.setIsMonitoringServerEnabled(true);
        service = started();
        assertTrue(service.isMonitoringServerRunning());
        assertEquals("127.0.0.1", MonitoringServer.getInstance().getHost());
        URL url = new URL(service.getJettyServerProtocol() + "://127.0.0.1:" + service.getJettyServerPort() + "/");
        try (InputStream in = url.openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("REQRUNNING: 0"));
        }
    }

    /** An alert that rejects new requests turns them away while raised. */
    @Test
    public void alertsAreValidatedAndRejectRequests() throws Exception {
        MonitoringServiceImpl service = started();
        try {
            service.setAlertSettings("bogus", new HashMap());
            fail();
        } catch (ServiceRuntimeException expected) {
        }
        Map settings = new HashMap();
        settings.put("threshold", "-1");
        try {
            service.setAlertSettings(AlertManager.JVM_MEMORY, settings);
            fail();
        } catch (ServiceRuntimeException expected) {
        }
        service.startMonitoring();
        settings.put("threshold", "1");
        settings.put("enabled", Boolean.TRUE);
        settings.put("rejectnewrequests", Boolean.TRUE);
        service.setAlertSettings(AlertManager.JVM_MEMORY, settings);
        for (int i = 0; i < 80 && !service.isRejectNewRequestsEnabled(); i++) {
            Thread.sleep(100);
        }
        assertFalse(RequestMonitorEventProcessor.onRequestStart("/x.cfm", "/w/x.cfm"));
        assertEquals(Boolean.TRUE, ((Struct) service.getHeartBeat().get("alertstatusflags")).get(AlertManager.JVM_MEMORY));
        assertEquals(Long.valueOf(1), service.getCurrentThrottleStats().get("REJECTEDCOUNT"));
        service.stopMonitoring();
        service.store();
    }
}
