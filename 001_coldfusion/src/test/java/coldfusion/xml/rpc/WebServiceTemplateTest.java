package coldfusion.xml.rpc;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A web service called from a template through Axis, against a small SOAP
 * service (rpc/encoded echo) published here on 127.0.0.1 with the JDK's HTTP server.
 */
public class WebServiceTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    private String wsdl;

    @Before
    public void publish() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs never collide; the real port
        // is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The address is built after binding so that the WSDL's soap:address points at the port
        // actually in use.
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        wsdl = address + "?wsdl";
        // Both the input and output bodies use these rpc/encoded attributes.
        String enc = "use='encoded' namespace='urn:echo' encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'";
        String definitions = "<definitions targetNamespace='urn:echo' xmlns='http://schemas.xmlsoap.org/wsdl/'"
                + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:echo' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
                + "<message name='echoRequest'><part name='s' type='xsd:string'/></message>"
                + "<message name='echoResponse'><part name='return' type='xsd:string'/></message>"
                + "<portType name='EchoPort'><operation name='echoText'><input message='tns:echoRequest'/><output message='tns:echoResponse'/></operation></portType>"
                + "<binding name='EchoBinding' type='tns:EchoPort'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
                + "<operation name='echoText'><soap:operation soapAction=''/><input><soap:body " + enc + "/></input>"
                + "<output><soap:body " + enc + "/></output></operation></binding>"
                + "<service name='EchoService'><port name='Echo' binding='tns:EchoBinding'><soap:address location='" + address + "'/></port></service></definitions>";
        server.createContext("/echo", x -> {
            String body;
            // GET serves the WSDL for the "?wsdl" fetch; any other method is handled as a SOAP
            // call.
            if ("GET".equals(x.getRequestMethod())) {
                body = definitions;
            } else {
                String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The \b keeps "<soap..." and similar tags from matching, so only the "s" part is
                // echoed, or "?" when it is missing.
                Matcher s = Pattern.compile("<s\\b[^>]*>([^<]*)</s>").matcher(in);
                // This echoes the token header's text, or "-" when the request has none. The first
                // call therefore yields "hi/-" and the call after AddSOAPRequestHeader yields
                // "again/t1".
                Matcher t = Pattern.compile("token[^>]*>([^<]*)<").matcher(in);
                // The "served" response header is what GetSOAPResponseHeader reads back as "yes".
                body = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'"
                        + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
                        + "<soapenv:Header><ns1:served xmlns:ns1='urn:echo'>yes</ns1:served></soapenv:Header><soapenv:Body>"
                        + "<ns1:echoTextResponse soapenv:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/' xmlns:ns1='urn:echo'>"
                        + "<return xsi:type='xsd:string'>" + (s.find() ? s.group(1) : "?") + "/" + (t.find() ? t.group(1) : "-")
                        + "</return></ns1:echoTextResponse></soapenv:Body></soapenv:Envelope>";
            }
            // The length must be counted in UTF-8 bytes, not chars, because sendResponseHeaders
            // fixes the body to exactly that many bytes.
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            // Closing ends the exchange; until then the client keeps waiting for the body.
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void callAWebServiceWithHeaders() throws Exception {
        File f = dir.newFile("t.cfm");
        // The output pieces are joined by "|" in this order. ECHOTEXT checks that method names
        // match regardless of case, and IsSOAPRequest is NO outside a SOAP request. The Left calls
        // keep only a message's first 45 and 23 characters, which are exactly "Cannot perform web
        // service invocation nosuch:" and "Unable to read the WSDL". Port 1 has nothing serving a
        // WSDL.
        Files.writeString(f.toPath(), "<cfset ws = CreateObject('webservice', '" + wsdl + "')><cfoutput>#ws.echoText('hi')#|"
                + "#AddSOAPRequestHeader(ws, 'urn:echo', 'token', 't1')#|#ws.ECHOTEXT('again')#|#GetSOAPResponseHeader(ws, 'urn:echo', 'served')#"
                + "|#GetSOAPRequest(ws).Envelope.Header.token.XmlText#|#GetSOAPResponse(ws).Envelope.Body.XmlChildren[1].XmlName#|#IsSOAPRequest()#</cfoutput>"
                + "<cftry><cfset GetSOAPRequestHeader('urn:echo', 'token')><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset ws.nosuch()><cfcatch><cfoutput>|#Left(cfcatch.message, 45)#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset CreateObject('webservice', 'http://127.0.0.1:1/none?wsdl')><cfcatch><cfoutput>|#Left(cfcatch.message, 23)#</cfoutput></cfcatch></cftry>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // The order matters: the header added between the two calls shows up only in the second
        // echo.
        assertEquals("hi/-|YES|again/t1|yes|t1|ns1:echoTextResponse|NO|The function can only be called while serving a SOAP request."
                + "|Cannot perform web service invocation nosuch:|Unable to read the WSDL", response.getContentAsString());
    }
}
