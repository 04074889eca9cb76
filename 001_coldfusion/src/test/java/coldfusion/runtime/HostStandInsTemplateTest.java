package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import coldfusion.server.DotNetServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** COM, .NET, the cloud store and OAuth, hosts this server cannot reach, give their errors. */
public class HostStandInsTemplateTest {

    /**
     * TemporaryFolder gives each test its own directory for the template and the .NET service, and
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        // The .NET service is held statically on ServiceFactory. Clearing it keeps the service set
        // in this test out of later tests in the same JVM.
        ServiceFactory.setDotNetService(null);
    }

    @Test
    public void hostsGiveTheirErrors() throws Exception {
        // The .NET service is pointed at the empty temporary folder, so creating a .NET object
        // reaches the "not installed" error.
        ServiceFactory.setDotNetService(new DotNetServiceImpl(dir.getRoot().getPath()));
        String[] calls = { "CreateObject('com', 'Excel.Application')", "CreateObject('.net', 'System.Text.StringBuilder')",
                "StoreGetACL('s3://bucket/key')", "StoreSetMetadata('" + dir.getRoot() + "', {a=1})",
                "IsValidOauthAccesstoken('t', 'github')", "InvalidateOauthAccesstoken('t', 'google')" };
        // These two calls sit outside any cftry, so neither may throw. DotNetToCFType returns
        // 'abc' unchanged, which is the leading "abc" of the expected output.
        StringBuilder cfml = new StringBuilder("<cfset ReleaseComObject('plain')><cfoutput>#DotNetToCFType('abc')#</cfoutput>");
        for (String c : calls) {
            // Each call gets its own cftry, so one error does not stop the next. Every message is
            // prefixed with "|", so the expected text is the messages in call order.
            cfml.append("<cftry><cfset ").append(c).append("><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        }
        // cfoauth is a tag, not a function, so it is added after the loop and its message comes
        // last.
        cfml.append("<cftry><cfoauth type='facebook' clientid='c' secretkey='k' redirecturi='http://127.0.0.1/'>")
                .append("<cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        File f = dir.newFile("t.cfm");
        Files.writeString(f.toPath(), cfml);
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("abc|Objects of type com (Excel.Application) cannot be created: the com bridge is not available on this server."
                + "|The .NET integration is not installed on this server: there is no .NET side agent to create .NET objects."
                + "|The cloud store is not available on this server: s3://bucket/key cannot be reached."
                + "|The path " + dir.getRoot() + " is not an s3:// object of the cloud store."
                + "|The OAuth provider github is not supported: use facebook or google."
                + "|The OAuth provider google cannot be reached from this server: no sign-in is possible."
                + "|The OAuth provider facebook cannot be reached from this server: no sign-in is possible.", response.getContentAsString());
    }
}
