package coldfusion.server;

import coldfusion.document.DocumentServiceImpl;
import coldfusion.document.webkit.CFPDFServiceFileServlet;
import coldfusion.document.webkit.PDFgRequestUtil;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.security.SecurityManager;
import coldfusion.server.j2ee.PageServlet;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.sql.Executive;
import coldfusion.tagext.lang.RegistryServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * The server's start: Main PORT WEBROOT SERVERROOT. Starts the server root's services (logging,
 * scheduler, registry, security, runtime, debugging, datasources, event gateways, client variables, scheduled
 * tasks, monitor, websocket) and an embedded Tomcat serving the web root, the page servlet mapped to *.cfm and
 * *.cfc, the REST servlet to /rest/*; the services stop when the JVM shuts down.
 */
public class Main {

    private final int port;
    private final File webRoot;
    private final String rootDir;
    private Tomcat tomcat;
    private ServiceBase[] services;

    public Main(int port, File webRoot, File serverRoot) throws Exception {
        this.port = port;
        // Canonical paths, so the CFIDE check and the log lines use resolved paths.
        this.webRoot = webRoot.getCanonicalFile();
        this.rootDir = serverRoot.getCanonicalPath();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: coldfusion.server.Main PORT WEBROOT SERVERROOT");
            // A wrong argument count exits with status 2 before anything starts.
            System.exit(2);
        }
        final Main server = new Main(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        server.start();
        // The hook is added only after start succeeds; a failing start leaves no hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        // Blocks the main thread until Tomcat's server receives its shutdown command.
        server.tomcat.getServer().await();
    }

    public void start() throws Exception {
        File lib = new File(rootDir, "lib");
        tomcat = new Tomcat();
        // Tomcat's work files go under the server root, not the web root.
        tomcat.setBaseDir(new File(rootDir, "tmp/tomcat").getPath());
        tomcat.setPort(port);
        Context context = tomcat.addContext("", webRoot.getPath());
        Tomcat.addServlet(context, "cfml", new PageServlet());
        context.addServletMappingDecoded("*.cfm", "cfml");
        context.addServletMappingDecoded("*.cfc", "cfml");
        context.addWelcomeFile("index.cfm");
        // the server's own components (CFIDE) where the web root holds none
        File cfide = new File(rootDir, "wwwroot/CFIDE");
        // Only when the web root has no CFIDE of its own; pre-resources make /CFIDE come from the
        // server root.
        if (cfide.isDirectory() && !new File(this.webRoot, "CFIDE").exists()) {
            StandardRoot resources = new StandardRoot(context);
            resources.addPreResources(new DirResourceSet(resources, "/CFIDE", cfide.getPath(), "/"));
            context.setResources(resources);
        }
        Tomcat.addServlet(context, "pdfgfiles", new CFPDFServiceFileServlet());
        context.addServletMappingDecoded("/" + PDFgRequestUtil.SERVLETPATH + "/*", "pdfgfiles");
        JaxRsServiceImpl rest = new JaxRsServiceImpl();
        // Loaded at startup so its servlet config exists before any folder is published.
        Tomcat.addServlet(context, "rest", rest).setLoadOnStartup(1);
        context.addServletMappingDecoded("/rest/*", "rest");
        // Registered before the services start, so any of them can already reach the REST service.
        ServiceFactory.setJaxRsService(rest);

        LogService logging = new LogService(new File(lib, "neo-logging.xml"), new File(rootDir, "logs").getPath());
        // Logging starts first so every later service, and the next log line, can log.
        logging.start();
        ServiceFactory.setLoggingService(logging);
        CFLogs.SERVER_LOG.info("Starting the server, server root " + rootDir);
        SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
        scheduler.start();
        ServiceFactory.setSchedulerService(scheduler);
        RegistryServiceImpl registry = new RegistryServiceImpl(new File(lib, "cf.registry"), new File(lib, "neo-registry.xml"));
        registry.start();
        ServiceFactory.setRegistryService(registry);
        // The web application starts before the services (the sandboxes ask it for real paths); its
        // connector opens once they run.
        tomcat.start();
        SecurityManager security = new SecurityManager(new File(lib, "neo-security.xml"), new File(lib, "password.properties"),
                new File(lib, SecurityManager.CUSTOM_ROLES_FILE), rootDir, new SecurityHelper(), context.getServletContext());
        security.start();
        ServiceFactory.setSecurityService(security);
        RuntimeServiceImpl runtime = new RuntimeServiceImpl(new File(lib, "neo-runtime.xml"), rootDir);
        runtime.start();
        ServiceFactory.setRuntimeService(runtime);
        // Set before the services that may create caches start.
        coldfusion.tagext.io.cache.GenericCacheFactory.setConfigFile(new File(lib, "ehcache.xml"));
        DebuggingServiceImpl debugging = new DebuggingServiceImpl(new File(lib, "neo-debug.xml"));
        debugging.start();
        ServiceFactory.setDebuggingService(debugging);
        // These three are not ServiceBase: they are neither started nor stopped.
        ServiceFactory.setLicenseService(new LicenseServiceImpl());
        ServiceFactory.setMetricsService(new MetricsServiceImpl());
        ServiceFactory.setDotNetService(new DotNetServiceImpl(new File(rootDir, "tmp/dotNetProxy").getPath()));
        Executive datasources = new Executive(new File(lib, "neo-drivers.xml"), new File(lib, "neo-datasource.xml"), rootDir);
        datasources.start();
        ServiceFactory.setDataSourceService(datasources);
        ClientScopeService clients = new ClientScopeService();
        clients.start();
        ServiceFactory.setClientScopeService(clients);
        EventGatewayServiceImpl gateways = new EventGatewayServiceImpl(new File(lib, "neo-event.xml"));
        gateways.start();
        ServiceFactory.setEventProcessorService(gateways);
        MonitoringServiceImpl monitoring = new MonitoringServiceImpl(new File(lib, "neo-monitoring.xml"));
        monitoring.start();
        DocumentServiceImpl document = new DocumentServiceImpl(new File(lib, "neo-document.xml"), null, rootDir);
        // Unlike most services, this one is in the factory before its start runs.
        ServiceFactory.setDocumentService(document);
        document.start();
        WebSocketServiceImpl websocket = new WebSocketServiceImpl(new File(lib, "neo-websocket.xml"));
        ServiceFactory.setWebSocketService(websocket);
        // Last started first, the order stop() relies on; logging stops last so the others can log
        // while stopping.
        services = new ServiceBase[] { websocket, document, monitoring, gateways, clients, datasources, debugging, runtime, security, registry, scheduler, logging };

        // Creates the connector on the port; added to a running Tomcat it starts at once, so
        // requests arrive only from here on.
        tomcat.getConnector();
        // Started with the servlet context, after the connector exists.
        websocket.start(context.getServletContext());
        // The scheduled tasks start once the server answers: they may request its own pages.
        CronServiceImpl cron = new CronServiceImpl(new File(lib, "neo-cron.xml"));
        cron.start();
        ServiceFactory.setCronService(cron);
        ServiceBase[] started = new ServiceBase[services.length + 1];
        // Cron goes first so that stop() stops it before the services its tasks use.
        started[0] = cron;
        System.arraycopy(services, 0, started, 1, services.length);
        services = started;
        CFLogs.SERVER_LOG.info("Server started on port " + getPort() + ", web root " + webRoot);
    }

    /** The port the server listens on. */
    public int getPort() {
        // The bound port: when PORT is 0 this is the port the system picked.
        return tomcat.getConnector().getLocalPort();
    }

    /** Stops the servlet container, then the services, last started first. */
    public void stop() {
        try {
            // The container stops first so no new request reaches a stopping service.
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
        CFLogs.SERVER_LOG.info("Server stopped");
        for (int i = 0; i < services.length; i++) {
            try {
                // One service failing to stop does not keep the rest from stopping.
                services[i].stop();
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }
}
