package coldfusion.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FORM, URL and CGI and the page functions, through requests to the started server. */
public class RequestScopesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;

    @After
    public void clearServices() throws Exception {
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    /** Status and body of a request; body and its content type make it a POST. */
    private String[] send(String path, String contentType, byte[] body, String header) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("User-Agent", "agent/1");
        if (header != null) {
            c.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 2));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        byte[] b = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new String[] { String.valueOf(status), new String(b, StandardCharsets.UTF_8).trim() };
    }

    private String post(String path, String body, String header) throws Exception {
        return send(path, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.ISO_8859_1), header)[1];
    }

    /** A copy of the server root's lib folder, and a free port. */
    private File serverRoot() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        return root;
    }

    @Test
    public void requestScopesAndPageFunctions() throws Exception {
        File root = serverRoot();
        File web = tmp.newFolder("web");
        Files.write(new File(web, "form.cfm").toPath(), ("<cfoutput><cfloop list=\"#ListSort(StructKeyList(form), 'text')#\" index=\"k\">"
                + "#k#=<cfif IsSimpleValue(form[k])>#form[k]#<cfelse>#form[k].subform.name#</cfif>;</cfloop></cfoutput>").getBytes());
        Files.write(new File(web, "up.cfm").toPath(), ("<cfoutput>#form.fieldnames#;#form.n#;#GetDirectoryFromPath(form.f) EQ GetTempDirectory()#;"
                + "#ToBase64(FileReadBinary(form.f))#</cfoutput>").getBytes());
        Files.write(new File(web, "enc.cfm").toPath(), ("<cfoutput>#Len(form.n)#<cfset SetEncoding('form', 'iso-8859-1')>"
                + "#form.n#;#url.q#<cfset SetEncoding('url', 'iso-8859-1')>#url.q#;#GetEncoding('url')#</cfoutput>").getBytes());
        Files.write(new File(web, "req.cfm").toPath(), ("<cfset d = GetHTTPRequestData()><cfoutput>#d.method#;#d.content#;"
                + "#CGI.SERVER_NAME#;#CGI.QUERY_STRING#;#CGI.HTTP_USER_AGENT#;#CGI.HTTP_IF_MODIFIED_SINCE#;#CGI.REQUEST_METHOD#;"
                + "#ExpandPath('x.txt')#;#ExpandPath('/d/../y/')#;#GetBaseTemplatePath()#;#GetFileFromPath(GetTemplatePath())#;"
                + "#IsLocalHost('127.0.0.1')#,#IsLocalHost('192.0.2.1')#</cfoutput>").getBytes());
        Files.write(new File(web, "d.txt").toPath(), "file body".getBytes());
        Files.write(new File(web, "bin.cfm").toPath(), "before<cfcontent type=\"application/octet-stream\" variable=\"#ToBinary('QUJD')#\">after".getBytes());
        Files.write(new File(web, "file.cfm").toPath(), "before<cfcontent type=\"text/plain\" file=\"#ExpandPath('d.txt')#\" deletefile=\"yes\">".getBytes());
        Main server = new Main(port, web, root);
        server.start();
        try {
            // repeated fields joined, FIELDNAMES without the validation fields
            assertEquals("A=1,2;B=x;FIELDNAMES=A,B,N;N=4;N_INTEGER=;", post("/form.cfm", "a=1&b=x&a=2&n=4&n_integer=", null));
            String[] r = send("/form.cfm", "application/x-www-form-urlencoded; charset=iso-8859-1", "n=%E9".getBytes(), null);
            assertEquals("FIELDNAMES=N;N=\u00e9;", r[1]);
            r = send("/form.cfm", "application/x-www-form-urlencoded", "b=&b_required=".getBytes(), null);
            assertEquals("500", r[0]);
            assertTrue(r[1], r[1].contains("<h1>Form entries are incomplete or invalid.</h1>\n<p>You must enter a value in the B field.</p>"));
            r = send("/form.cfm", "application/x-www-form-urlencoded", "n=x&n_integer=Not+whole&m=11&m_range=MIN%3D1+MAX%3D10".getBytes(), null);
            assertTrue(r[1], r[1].contains("Not whole") && r[1].contains("The value entered in the M field (11) must be in the range MIN=1 MAX=10."));
            // a PDF form's field names become structs
            assertEquals("FIELDNAMES=X,FORM1;FORM1=Bob;X=1;", post("/form.cfm",
                    "x=1&form1%5B0%5D.%23subform%5B0%5D.name%5B0%5D=Bob", "Acrobat-Version: 9.0"));

            String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"C:\\dir\\a.bin\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\nab\u0000\u00ffc\r\n--XyZ\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\n7\r\n--XyZ--\r\n";
            r = send("/up.cfm", "multipart/form-data; boundary=XyZ", multipart.getBytes(StandardCharsets.ISO_8859_1), null);
            assertEquals("F,N;7;YES;YWIA/2M=", r[1]);
            assertEquals(0, new File(root, "tmp/tomcat/work/Tomcat/localhost/ROOT").list((d, n) -> n.startsWith("neotmp")).length);

            // a Latin-1 body and query string read again with SetEncoding
            assertEquals("3\u00e9t\u00e9;\u00e9\u00c3\u00a9;iso-8859-1",
                    send("/enc.cfm?q=%C3%A9", "application/x-www-form-urlencoded", "n=%E9t%E9".getBytes(), null)[1]);

            // cfcontent: the variable's or the file's bytes are the response; deletefile deletes the file
            assertEquals("ABC", send("/bin.cfm", null, null, null)[1]);
            assertEquals("file body", send("/file.cfm", null, null, null)[1]);
            assertTrue(!new File(web, "d.txt").exists());

            r = send("/req.cfm?z=1", "text/plain", "hello".getBytes(), "If-Modified-Since: Sat, 29 Oct 1994 19:43:31 GMT");
            String w = web.getCanonicalPath() + File.separator;
            assertEquals("POST;hello;127.0.0.1;z=1;agent/1;Sat, 29 Oct 1994 19:43:31 GMT;POST;" + w + "x.txt;" + w + "y" + File.separator
                    + ";" + w + "req.cfm;req.cfm;YES,NO", r[1]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverAndCookieScopes() throws Exception {
        File root = serverRoot();
        File web = tmp.newFolder("web");
        // the SERVER scope is one for both applications; the server monitor measures it
        Files.write(new File(web, "a.cfm").toPath(), "<cfapplication name='a1'><cfset server.n = 5><cfoutput>#server.os.name#</cfoutput>".getBytes());
        Files.write(new File(web, "b.cfm").toPath(), ("<cfapplication name='a2'><cfset names = ''><cfloop array="
                + "'#CreateObject(\"java\",\"coldfusion.monitor.util.RequestMonitorData\").getMonitoringService().getServerScopeMemoryUsed()#'"
                + " index='v'><cfset names = ListAppend(names, v.name)></cfloop><cfoutput>#server.n#;#server.os.arch#;#server.os.version#;"
                + "#server.coldfusion.productname#;#ListSort(names, 'textnocase')#</cfoutput>").getBytes());
        Files.write(new File(web, "c.cfm").toPath(), ("<cfset cookie.x = 2><cfcookie name='a' value='1'><cfcookie name='b' value='2'"
                + " expires='3' path='/p' domain='127.0.0.1' secure='yes' httponly='yes'><cfcookie name='c' expires='now'>"
                + "<cfcookie name='d' value='4' expires='never'><cfcookie name='e' value='5' expires='#DateAdd(\"d\", 1, Now())#'>"
                + "<cfcookie name='sp' value='hello world; x=1'><cfoutput>#cookie.barsIn#;#cookie.x#;#cookie.a#;#cookie.keep#</cfoutput>").getBytes());
        Main server = new Main(port, web, root);
        server.start();
        try {
            assertEquals(System.getProperty("os.name"), send("/a.cfm", null, null, null)[1]);
            assertEquals("5;" + System.getProperty("os.arch") + ";" + System.getProperty("os.version") + ";CFML server;coldfusion,n,os",
                    send("/b.cfm", null, null, null)[1]);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/c.cfm").openConnection();
            c.setRequestProperty("Cookie", "barsIn=14; keep=a%20b%2Cc");
            assertEquals("14;2;1;a b,c", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
            java.util.List<String> cookies = new java.util.ArrayList<>(c.getHeaderFields().get("Set-Cookie"));
            java.util.Collections.sort(cookies);
            assertEquals("[a=1; Path=/, b=2; Max-Age=259200; Domain=127.0.0.1; Path=/p; Secure; HttpOnly, c=; Max-Age=0; Path=/,"
                    + " d=4; Max-Age=946080000; Path=/, e=5; Max-Age=1d; Path=/, sp=hello%20world%3B%20x%3D1; Path=/, x=2; Path=/]",
                    cookies.toString().replaceAll("; Expires=[^;]*", "").replaceAll("Max-Age=(8639[0-9]|86400);", "Max-Age=1d;"));
        } finally {
            server.stop();
        }
    }
}
