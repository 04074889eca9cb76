package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Issue 26's checks: cfzip from a template on temp folders. */
public class ZipTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String run(String cfml) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), cfml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    @Test
    public void zipListReadUnzip() throws Exception {
        File src = dir.newFolder("src");
        new File(src, "b").mkdir();
        Files.write(new File(src, "a.txt").toPath(), "aaa".getBytes());
        Files.write(new File(src, "b/c.txt").toPath(), "ccc".getBytes());
        File out = dir.newFolder("out");
        String z = new File(dir.getRoot(), "t.zip").getPath();
        assertEquals("2|3|aaa", run("<cfzip file='" + z + "' source='" + src + "'>"
                + "<cfzip action='list' file='" + z + "' name='q'><cfzip action='list' file='" + z + "' name='d' showdirectory='true'>"
                + "<cfzip action='read' file='" + z + "' entrypath='a.txt' variable='t'>"
                + "<cfzip action='unzip' file='" + z + "' destination='" + out + "'>"
                + "<cfoutput>#q.recordcount#|#d.recordcount#|#t#</cfoutput>"));
        assertEquals("ccc", new String(Files.readAllBytes(new File(out, "b/c.txt").toPath())));
    }
}
