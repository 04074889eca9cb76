package coldfusion.eventgateway;

import static org.junit.Assert.assertEquals;

import coldfusion.license.LicenseServiceImpl;
import coldfusion.runtime.TemplatePage;
import coldfusion.security.SecurityManager;
import coldfusion.server.EventGatewayServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Event gateways from a template, on the gateway service's configured instances. */
public class EventGatewayTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The test's gateway: running once started; its helper names it. */
    public static class TestGateway implements Gateway {
        private final String id;
        /**
         * Starts at 4, the same value stop() sets. Only start() makes the gateway RUNNING.
         */
        private int status = 4;

        public TestGateway(String id, String configFile) {
            this.id = id;
        }

        public int getStatus() {
            return status;
        }

        public String outgoingMessage(CFEvent event) {
            return "sent " + event.getData();
        }

        public GatewayHelper getHelper() {
            // Each call returns a new helper that carries the id, so its output names the gateway
            // it came from.
            return new TestHelper(id);
        }

        public void start() {
            status = RUNNING;
        }

        public void stop() {
            status = 4;
        }
    }

    /** The test gateway's helper: it names its gateway and has a method of its own. */
    public static class TestHelper implements GatewayHelper {
        private final String id;

        TestHelper(String id) {
            this.id = id;
        }

        public String shout(String s) {
            return s.toUpperCase() + " from " + id;
        }

        public String toString() {
            return "helper of " + id;
        }
    }

    @After
    public void tearDown() {
        // ServiceFactory holds its services statically, so they are cleared here to keep them from
        // leaking into the next test.
        ServiceFactory.setEventProcessorService(null);
        ServiceFactory.setLicenseService(null);
        ServiceFactory.setSecurityService(null);
    }

    /**
     * Builds one XML-encoded entry of the gateways map, mapping the id to a ConfigMap with a class
     * and a startup flag. For example, gateway("g2", false) configures TestGateway under g2
     * without starting it.
     */
    private static String gateway(String id, boolean startup) {
        return "<void method='put'><string>" + id + "</string><object class='coldfusion.server.ConfigMap'>"
                + "<void method='put'><string>class</string><string>" + TestGateway.class.getName() + "</string></void>"
                + "<void method='put'><string>startup</string><boolean>" + startup + "</boolean></void></object></void>";
    }

    @Test
    public void gatewayHelperAndMessageRefusedByTheLicence() throws Exception {
        File config = dir.newFile("neo-event.xml");
        // g1 starts with the service and g2 does not. A configured gateway that is not running
        // therefore fails with the same message as the unknown id "nosuch".
        Files.writeString(config.toPath(), "<java><object class='coldfusion.server.ConfigMap'><void method='put'><string>gateways</string>"
                + "<object class='coldfusion.server.ConfigMap'>" + gateway("g1", true) + gateway("g2", false) + "</object></void></object></java>");
        EventGatewayServiceImpl service = new EventGatewayServiceImpl(config);
        service.start();
        ServiceFactory.setEventProcessorService(service);
        // No licence is installed, so the edition is Standard. GetGatewayHelper still works there,
        // but SendGatewayMessage is refused.
        ServiceFactory.setLicenseService(new LicenseServiceImpl());
        ServiceFactory.setSecurityService(new SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        File f = dir.newFile("t.cfm");
        Files.writeString(f.toPath(), "<cfset h = GetGatewayHelper('g1')><cfoutput>#h.toString()#,#h.shout('hello')#</cfoutput><cfloop list='g2,nosuch' index='g'>"
                + "<cftry><cfset GetGatewayHelper(g)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry></cfloop>"
                + "<cftry><cfset SendGatewayMessage('g1', {a=1})><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // The service is stopped before the assertion, so a failing assertion does not leave g1
        // running.
        service.stop();
        assertEquals("helper of g1,HELLO from g1|The gateway g2 does not exist or is not running.|The gateway nosuch does not exist or is not running."
                + "|The feature gateway messages is not available in the Standard edition, the edition of the installed licence.",
                response.getContentAsString());
    }
}
