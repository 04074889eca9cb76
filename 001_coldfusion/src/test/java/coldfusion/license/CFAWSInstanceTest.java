package coldfusion.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.server.ServiceFactory;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence at start: http.proxyHost points the cloud metadata requests at a loopback server that
 * stands in for the metadata service (no request reaches the fixed address). No certificate ships,
 * so no instance verifies.
 */
public class CFAWSInstanceTest {

    private static final String META = "http://169.254.169.254/latest/";
    private HttpServer proxy;
    private final Map<String, String> served = new HashMap<String, String>();
    private final List<String> asked = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", x -> {
            String uri = x.getRequestURI().toString();
            asked.add(uri);
            String body = served.get(uri);
            // Paths with nothing served get a 404 and no body; a length of -1 tells HttpServer to
            // send no body.
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        proxy.start();
        // Through a proxy, the client sends the full URL, so the recorded URIs are the complete
        // META addresses.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Cleared so later tests do not route HTTP through the stopped loopback server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("coldfusion.license.cloud");
        ServiceFactory.setLicenseService(null);
        proxy.stop(0);
    }

    @Test
    public void licenceServiceAtStartAsksTheMetadataServiceAndStaysStandard() {
        System.setProperty("coldfusion.license.cloud", "true");
        ServiceFactory.setLicenseService(new LicenseServiceImpl());
        // Only the identity document is requested; its 404 ends the check.
        assertEquals("[" + META + "dynamic/instance-identity/document]", asked.toString());
        assertTrue(ServiceFactory.getLicenseService().isStandard());
        try {
            // The edition stays Standard, so sending a gateway message is refused, and the refusal
            // names the feature.
            FeatureRouter.getInstance().allowFeature(EFRConstants.send_gateway_message.intValue(), null);
            throw new AssertionError("allowed");
        } catch (FeatureRouter.FeatureNotAllowedException e) {
            assertEquals("gateway messages", e.feature);
        }
    }

    @Test
    public void refusals() {
        // With nothing served, every request gets a 404.
        assertFalse(CFAWSInstance.isValid()); // no metadata
        served.put(META + "dynamic/instance-identity/document", "{\"privateIp\":\"127.0.0.1\",\"instanceType\":\"t2.micro\"}");
        served.put(META + "dynamic/instance-identity/signature", "c2lnbmF0dXJl");
        served.put(META + "meta-data/local-ipv4", "127.0.0.1");
        served.put(META + "meta-data/instance-type", "t2.micro");
        assertFalse(CFAWSInstance.isValid()); // a signature that does not verify: no certificate to verify it with
        served.put(META + "meta-data/instance-type", " ");
        assertFalse(CFAWSInstance.isValid()); // a blank instance type
        // the instance type is never asked for: nothing got past the signature
        assertEquals(3, asked.size());
        // Three isValid calls, and each made exactly one request, for the document.
        for (String uri : asked) {
            assertEquals(META + "dynamic/instance-identity/document", uri);
        }
    }
}
