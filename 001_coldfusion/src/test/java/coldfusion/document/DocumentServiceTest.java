package coldfusion.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.LogManager;

import coldfusion.document.webkit.HtmlToPdfMargin;
import coldfusion.document.webkit.HtmlToPdfPageLayout;
import coldfusion.document.webkit.PDFgRequestUtil;
import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.pdf.service.PDFgServiceStandIn;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The document service as the server start creates it, with the PDF service's stand-in as its local manager. */
public class DocumentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearServices() throws Exception {
        // Logging is reread and the global services are unset, so no later test sees this
        // server's.
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setDocumentService(null);
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setDataSourceService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    private static String[] get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int status = c.getResponseCode();
        // Error statuses carry their body in the error stream, which may be null; the content type
        // is the third element.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), c.getContentType() };
    }

    @Test
    public void fontsManagersAndHtmlToPdfOnTheStartedServer() throws Exception {
        // The managers' registry is one per JVM: servers started before in this JVM left theirs
        // (once their document service has finished setting up).
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getMethodName().equals("initializeDocumentService")) {
                    // At most 120 seconds per such thread.
                    t.join(120000);
                }
            }
        }
        PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
        // Leftover managers are unregistered so that only this server's local manager counts.
        for (PDFgServiceManager m : helper.getServiceManagers()) {
            helper.unRegisterServiceManager(m, true);
        }
        // Port 0 lets the system pick a free port; it is written into jetty.xml below, where the
        // document service finds its local manager.
        PDFgServiceStandIn pdfg = new PDFgServiceStandIn(new InetSocketAddress("127.0.0.1", 0));
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        // The lib files are copied, so the config stored later goes into this copy.
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File jetty = new File(root, "jetty/etc/jetty.xml");
        jetty.getParentFile().mkdirs();
        Files.writeString(jetty.toPath(), "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Call name=\"addConnector\"><Arg>"
                + "<New class=\"org.eclipse.jetty.server.ServerConnector\"><Set name=\"port\">" + pdfg.getPort() + "</Set></New></Arg></Call></Configure>");
        File fonts = tmp.newFolder("fonts");
        File sans = new File(fonts, "DejaVuSans.ttf");
        // DejaVu Sans must be installed at this path on the host.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), sans.toPath());
        File web = tmp.newFolder("web");
        Files.write(new File(web, "pdf.cfm").toPath(), ("<cfhtmltopdf destination=\"out.pdf\" pageheight=\"5\" margintop=\"1\">"
                + "<html><body><p>Gr\u00fc\u00dfe aus dem PDF</p></body></html></cfhtmltopdf><cfoutput>#GetAssemblerFontSet()#</cfoutput>").getBytes(StandardCharsets.UTF_8));
        Files.writeString(new File(web, "inline.cfm").toPath(), "before<cfhtmltopdf><p>inline</p></cfhtmltopdf>after");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Main server = new Main(port, web, root);
        server.start();
        try {
            DocumentServiceImpl docs = (DocumentServiceImpl) ServiceFactory.getDocumentService();
            assertTrue(docs.registerFontDirectory(fonts.getPath()));
            // Registering the same directory again returns false.
            assertFalse(docs.registerFontDirectory(fonts.getPath()));
            assertTrue(docs.isFontPathRegisteredAsUserFont(sans.getPath()));
            Map info = docs.getFontInfoFromFile(sans.getPath());
            assertEquals("TRUETYPE", ((Map) ((Map) info.get("DejaVu Sans")).get("DejaVu Sans")).get("fonttype"));
            File afm = new File(fonts, "Helvetica.afm");
            // Helvetica.afm from the PDF library's resources reports as adobe-built-in, unlike the
            // TrueType file.
            Files.copy(BaseFont.class.getResourceAsStream("fonts/Helvetica.afm"), afm.toPath());
            assertEquals("adobe-built-in", ((Map) ((Map) docs.getFontInfoFromFile(afm.getPath()).get("Helvetica")).get("Helvetica")).get("fonttype"));

            // The local manager is on the port of the service's jetty.xml.
            assertEquals(pdfg.getPort(), ((Map) docs.getServiceManager("localhost")).get("port"));
            docs.addServiceManager("m1", "pdfg.invalid", 8987, 1, false);
            assertEquals(Boolean.FALSE, docs.getServiceManager("m1").get("enabled"));
            assertFailsWith(DocumentServiceImpl.ServiceManagerExistsException.class, () -> docs.addServiceManager("m1", "pdfg.invalid", 1, 1, false));
            // localhost is kept for the local manager: a second manager on it is refused, and the
            // local one cannot be removed.
            assertFailsWith(DocumentServiceImpl.LocalServiceManagerException.class, () -> docs.addServiceManager("m2", "localhost", 1, 1, false));
            // Standard licence: the local manager is the one enabled one.
            assertFailsWith(DocumentServiceImpl.LicenseRestrictionServiceManagerException.class, () -> docs.enableServiceManager("m1"));
            assertFailsWith(DocumentServiceImpl.LocalServiceManagerException.class, () -> docs.removeServiceManager("localhost"));
            assertTrue(docs.verifyServiceManager("localhost"));
            assertFalse(docs.verifyServiceManager("m1"));
            docs.removeServiceManager("m1");
            assertFalse(docs.getAllServiceManagers().containsKey("m1"));

            HtmlToPdfPageLayout layout = new HtmlToPdfPageLayout();
            layout.setPageheight(11);
            HtmlToPdfMargin margin = new HtmlToPdfMargin();
            margin.setTop(6);
            margin.setBottom(6);
            // 6 + 6 is more than the 11-inch page height, so validation fails.
            assertEquals("The margins margintop=6.0, marginbottom=6.0 exceed the page, pageheight=11.0.",
                    assertFailsWith(HtmlToPdfMargin.InvalidMarginException.class, () -> PDFgRequestUtil.validateMargins(layout, margin)).getMessage());

            String[] r = get(port, "/pdf.cfm");
            assertEquals(r[1], "200", r[0]);
            // GetAssemblerFontSet's output lists the path of the registered font file.
            assertTrue(r[1], r[1].contains(sans.getPath()));
            PdfReader pdf = new PdfReader(new File(web, "out.pdf").getPath());
            // Heights are in inches: pageheight 5 gives 5 * 72 = 360 points.
            assertEquals(5 * 72, pdf.getPageSize(1).getHeight(), 0.01);
            assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("Gr\u00fc\u00dfe aus dem PDF"));
            assertEquals("500", get(port, "/pdf.cfm")[0]);
            // Neither name nor destination: the PDF is the response, the page's text dropped.
            r = get(port, "/inline.cfm");
            assertEquals("application/pdf", r[2]);
            assertTrue(r[1], r[1].startsWith("%PDF") && !r[1].contains("after"));

            String page = PDFgRequestUtil.writeContentToTempFile("<p>\u00e9t\u00e9</p>");
            // The servlet serves temporary HTML by name; after deletion it answers 404, and so
            // does a path that climbs out with "..".
            r = get(port, "/CFPDFServiceFileServlet/_cf_pdf/" + page);
            assertEquals("<p>\u00e9t\u00e9</p>", r[1]);
            PDFgRequestUtil.deleteTempHtmlFile(page);
            assertEquals("404", get(port, "/CFPDFServiceFileServlet/_cf_pdf/" + page)[0]);
            assertEquals("404", get(port, "/CFPDFServiceFileServlet/_cf_pdf/../../lib/neo-document.xml")[0]);

            // The stored config loads back; a corrupt one is recovered from and can be stored again.
            docs.store();
            File config = new File(lib, "neo-document.xml");
            // A fresh instance on the stored file must read back the same user config and
            // managers.
            DocumentServiceImpl again = new DocumentServiceImpl(config, null, root.getPath());
            again.load();
            assertEquals(docs.getUserConfigMap(), again.getUserConfigMap());
            assertEquals(docs.getAllServiceManagers(), again.getAllServiceManagers());
            // An unfinished XML document: load recovers with no managers, and the config can still
            // be stored and loaded.
            Files.writeString(config.toPath(), "<java><object class=\"java.util.Vector\">");
            again.load();
            assertTrue(again.getAllServiceManagers().isEmpty());
            again.store();
            again.load();
            assertNotNull(again.getUserConfigMap());
        } finally {
            server.stop();
            pdfg.stop();
        }
    }

    /**
     * Runs r and returns what it throws if that is of the given type; a wrong type or no throw
     * fails the test.
     */
    private static Throwable assertFailsWith(Class<? extends Throwable> type, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            assertTrue(t.toString(), type.isInstance(t));
            return t;
        }
        throw new AssertionError("expected " + type.getSimpleName());
    }
}
