package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;
import coldfusion.security.SecurityManager;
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

/** Issue 22's checks: files, directories, ram:// and INI files from a template. */
public class FileTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        ServiceFactory.setSecurityService(null);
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
        new File(dir.getRoot(), "s").mkdir();
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("a,b,NO|z.txt|ram|ram:///tt/r.txt|YES|v|YES", response.getContentAsString());
    }
}
