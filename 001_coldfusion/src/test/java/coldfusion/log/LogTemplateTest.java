package coldfusion.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.runtime.TemplatePage;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The cflog check from a template, LogService started on a copy of the server root. */
public class LogTemplateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cflogFromATemplateWritesTheUserLog() throws Exception {
        // The config sits in a "lib" folder under the temporary root, as in the server root.
        File config = new File(tmp.newFolder("lib"), "neo-logging.xml");
        Files.copy(new File("serverroot/lib/neo-logging.xml").toPath(), config.toPath());
        LogService service = new LogService(config, new File(tmp.getRoot(), "logs").getPath());
        service.start();
        ServiceFactory.setLoggingService(service);
        File f = tmp.newFile("t.cfm");
        // The second cflog has an invalid type. Its error is caught in the template and only its
        // message is written to the response.
        Files.write(f.toPath(), ("<cflog file=\"t1\" text=\"hello\" type=\"warning\" application=\"no\">"
                + "<cftry><cflog file=\"t1\" text=\"other\" type=\"bogus\"><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "logs/t1.log").toPath());
        assertTrue(lines.get(1), lines.get(1).startsWith("\"WARN\",") && lines.get(1).endsWith(",,\"hello\""));
        // Two lines are the header and "hello": the refused cflog wrote nothing.
        assertEquals(2, lines.size());
        // The first cflog adds no output, so the response holds only the caught message.
        assertEquals("The value of the attribute TYPE of cflog is not valid: it must be information, warning, error or fatal.",
                response.getContentAsString());
    }
}
