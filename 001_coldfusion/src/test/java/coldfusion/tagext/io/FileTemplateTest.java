package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;
import coldfusion.security.SecurityManager;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;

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
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Files, directories, ram:// and INI files from a template. */
public class FileTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // The page run sets logging and services. These are reset so each test starts afresh.
        LogManager.getLogManager().readConfiguration();
        ServiceFactory.setSecurityService(null);
        ServiceFactory.setRuntimeService(null);
        ServiceFactory.setSchedulerService(null);
        ServiceFactory.setLoggingService(null);
    }

    @Test
    public void fileFunctionsFromATemplate() throws Exception {
        // the security service the server sets at start, sandbox off
        ServiceFactory.setSecurityService(new SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        File f = dir.newFile("t.cfm");
        String ini = new File(dir.getRoot(), "t.ini").getPath(); // an INI path is taken as given
        Files.write(f.toPath(), ("<cfset FileWrite('x.txt','a' & chr(10) & 'b')><cfset h = FileOpen('x.txt','read')>"
                + "<cfloop condition='NOT FileIsEOF(h)'><cfoutput>#FileReadLine(h)#,</cfoutput></cfloop><cfset FileClose(h)>"
                + "<cfset FileCopy('x.txt','y.txt')><cfset FileMove('y.txt','s/z.txt')><cfset FileDelete('x.txt')>"
                + "<cfset FileWrite('ram:///tt/r.txt','ram')><cfset SetProfileString('" + ini + "','s','k','v')>"
                + "<cfset l = DirectoryList('s', true, 'name')><cfoutput>#FileExists('x.txt')#|#ArrayToList(l)#"
                + "|#FileRead('ram:///tt/r.txt')#|#ArrayToList(DirectoryList('ram:///tt'))#|#GetVFSMetaData('ram').enabled#"
                + "|#GetProfileString('" + ini + "','s','k')#|</cfoutput><cftry><cfset FileRead('nothere.txt')>"
                + "<cfcatch><cfoutput>#cfcatch.detail CONTAINS '/nothere.txt does not exist'#</cfoutput></cfcatch></cftry>")
                .getBytes(StandardCharsets.UTF_8));
        // The s folder must exist before the run for the move to s/z.txt.
        new File(dir.getRoot(), "s").mkdir();
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("a,b,NO|z.txt|ram|ram:///tt/r.txt|YES|v|YES", response.getContentAsString());
    }

    @Test
    public void fileTagActions() throws Exception {
        ServiceFactory.setSecurityService(new SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        File f = dir.newFile("t.cfm");
        new File(dir.getRoot(), "s").mkdir();
        // write and append add a newline after the output unless addnewline is no. This gives
        // "x\ny\nz", which is 5 bytes.
        Files.write(f.toPath(), ("<cffile action='write' file='a.txt' output='x' mode='600'><cffile action='append' file='a.txt' output='y'>"
                + "<cffile action='append' file='a.txt' output='z' addnewline='no'><cffile action='read' file='a.txt' variable='t'>"
                + "<cffile action='readbinary' file='a.txt' variable='b'><cffile action='copy' source='a.txt' destination='b.txt'>"
                + "<cffile action='move' source='b.txt' destination='s'><cffile action='rename' source='s/b.txt' destination='s/c.txt'>"
                + "<cffile action='delete' file='a.txt'><cfoutput>#Replace(t, chr(10), '/', 'all')#,#ArrayLen(b)#,#ArrayLen(DirectoryList('.', false, 'name', '*.txt'))#,"
                + "#ArrayToList(DirectoryList('s', false, 'name'))#</cfoutput>"
                + "<cftry><cffile action='read' file='s/c.txt'><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("x/y/z,5,0,c.txt|Attribute variable is required for tag cffile.", response.getContentAsString());
        // The 600 mode set at write is kept through copy, move and rename.
        assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(dir.getRoot(), "s/c.txt").toPath())));
    }

    /** Uploads posted to the started server: strict takes their content type from the content, else from the file name. */
    @Test
    public void uploadsKeepTheRequestsContentType() throws Exception {
        // The started server needs the lib files, including its policy, under its root.
        File lib = dir.newFolder("serverroot", "lib");
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File web = dir.newFolder("web");
        new File(web, "up").mkdir();
        Files.writeString(new File(web, "up.cfm").toPath(), "<cfif StructKeyExists(form, 'all')>"
                + "<cffile action='uploadall' destination='up' nameconflict='makeunique' result='r'>"
                + "<cfoutput><cfloop array='#r#' index='u'>#u.serverFile#:#u.contentType#/#u.contentSubType#;</cfloop></cfoutput><cfelse>"
                + "<cffile action='upload' filefield='f' destination='up' accept='text/plain'><cfset s = FileUpload('up', 'f', 'text/plain', 'makeunique')>"
                + "<cfoutput>#cffile.serverFile#,#cffile.fileSize#,#cffile.contentType#/#cffile.contentSubType#,#cffile.fileWasSaved#,#s.serverFile#"
                + "</cfoutput><cftry><cffile action='upload' filefield='f' destination='up' accept='image/png'>"
                + "<cfcatch><cfoutput>|#cfcatch.detail#</cfoutput></cfcatch></cftry></cfif>");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Main server = new Main(port, web, new File(dir.getRoot(), "serverroot"));
        server.start();
        try {
            // FileUpload with makeunique finds n.txt already saved, so it writes n1.txt. The
            // image/png accept list rejects text/plain.
            assertEquals("n.txt,6,text/plain,YES,n1.txt|The MIME type or the extension of the uploaded file n.txt (text/plain)"
                    + " was not accepted by the server (image/png).", post(port, part("f", "n.txt", "text/plain")));
            // strict (the default): the type the request claims is not taken
            assertEquals("x.txt,6,text/plain,YES,x1.txt|The MIME type or the extension of the uploaded file x.txt (text/plain)"
                    + " was not accepted by the server (image/png).", post(port, part("f", "x.txt", "image/png")));
            // The "all" part has no file name, so only a and b are saved. n.txt and n1.txt exist
            // already, which gives n2.txt.
            assertEquals("n2.txt:text/plain;p.png:image/png;", post(port, part("all", null, null) + part("a", "n.txt", "text/plain")
                    + part("b", "p.png", "image/png")));
        } finally {
            server.stop();
        }
    }

    /**
     * A part without a file is a plain field valued "1". A file part's content "hello\n" is 6
     * bytes, which matches fileSize 6.
     */
    private static String part(String name, String file, String type) {
        return "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"" + (file == null ? "\r\n\r\n1"
                : "; filename=\"" + file + "\"\r\nContent-Type: " + type + "\r\n\r\nhello\n") + "\r\n";
    }

    private static String post(int port, String parts) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/up.cfm").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            // The closing boundary follows all the parts. ISO-8859-1 writes each character as one
            // byte.
            out.write((parts + "--XyZ--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // Trim drops the whitespace around the page output.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }
}
