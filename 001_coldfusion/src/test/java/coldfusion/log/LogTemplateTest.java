package coldfusion.log;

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

/** Issue 12's cflog check from a template, LogService started on a copy of the server root. */
public class LogTemplateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cflogFromATemplateWritesTheUserLog() throws Exception {
        File config = new File(tmp.newFolder("lib"), "neo-logging.xml");
        Files.copy(new File("serverroot/lib/neo-logging.xml").toPath(), config.toPath());
        LogService service = new LogService(config, new File(tmp.getRoot(), "logs").getPath());
        service.start();
        ServiceFactory.setLoggingService(service);
        // application="no": the application's name needs cfapplication (issue 20)
        File f = tmp.newFile("t.cfm");
        Files.write(f.toPath(), ("<cflog file=\"t1\" text=\"hello\" type=\"warning\" application=\"no\">"
                + "<cflog file=\"t1\" text=\"other\" type=\"bogus\" application=\"no\">").getBytes(StandardCharsets.UTF_8));
        TemplatePage.run(f, new MockHttpServletRequest(), new MockHttpServletResponse());
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "logs/t1.log").toPath());
        assertTrue(lines.get(1), lines.get(1).startsWith("\"WARN\",") && lines.get(1).endsWith(",,\"hello\""));
        // no attribute error: LogTag.setType takes any type and logs it as information
        assertTrue(lines.get(2), lines.get(2).startsWith("\"INFO\",") && lines.get(2).endsWith(",,\"other\""));
    }
}
