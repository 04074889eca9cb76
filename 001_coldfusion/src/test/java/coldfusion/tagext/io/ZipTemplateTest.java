package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.runtime.TemplatePage;
import coldfusion.tagext.validation.CFMLTagLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** cfzip from a template on temp folders. */
public class ZipTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the CFML to a fresh temporary file, runs it as a page and returns what the page wrote
     * to the response.
     */
    private String run(String cfml) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), cfml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    /**
     * Builds src/a.txt ("aaa") and src/b/c.txt ("ccc"). The folder name is fixed, so this can run
     * only once per test, because newFolder refuses a folder that already exists.
     */
    private File src() throws Exception {
        File src = dir.newFolder("src");
        // The folder b must exist first, because Files.write does not create parent folders.
        new File(src, "b").mkdir();
        Files.write(new File(src, "a.txt").toPath(), "aaa".getBytes());
        Files.write(new File(src, "b/c.txt").toPath(), "ccc".getBytes());
        return src;
    }

    @Test
    public void zipListReadUnzip() throws Exception {
        File src = src();
        File out = dir.newFolder("out");
        String z = new File(dir.getRoot(), "t.zip").getPath();
        // 2 is the two files; showdirectory adds the entry b, which gives 3.
        assertEquals("2|3|aaa", run("<cfzip file='" + z + "' source='" + src + "'>"
                + "<cfzip action='list' file='" + z + "' name='q'><cfzip action='list' file='" + z + "' name='d' showdirectory='true'>"
                + "<cfzip action='read' file='" + z + "' entrypath='a.txt' variable='t'>"
                + "<cfzip action='unzip' file='" + z + "' destination='" + out + "'>"
                + "<cfoutput>#q.recordcount#|#d.recordcount#|#t#</cfoutput>"));
        assertEquals("aaa", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
        assertEquals("ccc", new String(Files.readAllBytes(new File(out, "b/c.txt").toPath())));
    }

    /** Zipparams (content; a file under another name, AES), passwords on read, and the refusals. */
    @Test
    public void paramsPasswordsAndRefusals() throws Exception {
        File a = dir.newFile("a.txt");
        Files.write(a.toPath(), "aaa".getBytes());
        String z = new File(dir.getRoot(), "p.zip").getPath();
        // This archive holds one entry, "../x", whose path leads out of any destination. Unzipping
        // it must fail with InvalidDestinationException.
        File bad = new File(dir.getRoot(), "bad.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(bad))) {
            zos.putNextEntry(new ZipEntry("../x"));
            zos.write(1);
        }
        // The tag is left unclosed so each use can add its own password attribute before the
        // closing ">".
        String read = "<cfzip action='read' file='" + z + "' entrypath='s/k.txt' variable='k'";
        // h.txt lies at the root, so its directory is empty and the list gives ",s". A delete
        // whose filter '*' matches every entry is refused.
        assertEquals("hi|aaa|h.txt,s/k.txt|,s|nopw|wrongpw|del|dest", run("<cfzip file='" + z + "'>"
                + "<cfzipparam content='hi' entrypath='h.txt'>"
                + "<cfzipparam source='" + a + "' entrypath='s/k.txt' password='pw' encryptionalgorithm='aes-128'></cfzip>"
                + "<cfzip action='read' file='" + z + "' entrypath='h.txt' variable='h'>" + read + " password='pw'>"
                + "<cfzip action='list' file='" + z + "' name='q'><cfoutput>#h#|#k#|#ValueList(q.name)#|#ValueList(q.directory)#</cfoutput>"
                + "<cftry>" + read + "><cfcatch type='ZipException'>|nopw</cfcatch></cftry>"
                + "<cftry>" + read + " password='no'><cfcatch type='ZipException'>|wrongpw</cfcatch></cftry>"
                + "<cftry><cfzip action='delete' file='" + z + "' filter='*'><cfcatch type='DeleteAllEntriesException'>|del</cfcatch></cftry>"
                + "<cftry><cfzip action='unzip' file='" + bad + "' destination='" + dir.newFolder("out") + "'>"
                + "<cfcatch type='InvalidDestinationException'>|dest</cfcatch></cftry>"));
    }

    /** Prefix, filter and recurse on zip; adding to an archive; entrypath and filter on unzip and delete. */
    @Test
    public void filtersAndUpdates() throws Exception {
        File src = src();
        Files.write(new File(src, "a.log").toPath(), "lll".getBytes());
        File out = dir.newFolder("out");
        String z = new File(dir.getRoot(), "t.zip").getPath();
        // The names are sorted so the expected text does not depend on the order of entries in the
        // archive.
        String list = "<cfzip action='list' file='" + z + "' name='q' showdirectory='yes'><cfoutput>[#ListSort(ValueList(q.name), 'text')#]</cfoutput>";
        // Expected lists in order: prefix p with recurse off keeps only p/a.txt. After the
        // overwrite and the added a.log, the archive holds four entries. After deleting entrypath
        // b, the list still shows b.
        assertEquals("[p/a.txt][a.log,a.txt,b,b/c.txt][a.log,a.txt,b]", run(
                "<cfzip file='" + z + "' source='" + src + "' prefix='p' filter='*.txt' recurse='no'>" + list
                + "<cfzip file='" + z + "' source='" + src + "' overwrite='yes' filter='*.txt' password='sp' encryptionalgorithm='standard'>"
                + "<cfzip file='" + z + "'><cfzipparam source='" + src + "/a.log' password='x' encryptionalgorithm='standard'></cfzip>" + list
                + "<cfzip action='unzip' file='" + z + "' destination='" + out + "' password='sp' filter='*.txt' entrypath='b'>"
                + "<cfzip action='unzip' file='" + z + "' destination='" + out + "' storepath='no'><cfzipparam filter='*.log' password='x'></cfzip>"
                + "<cfzip action='delete' file='" + z + "' entrypath='b'>" + list));
        // The first unzip was limited to entrypath b and *.txt, so only b/c.txt came out of it.
        assertEquals("ccc", new String(Files.readAllBytes(new File(out, "b/c.txt").toPath())));
        // With storepath off, a.log is written straight into out.
        assertEquals("lll", new String(Files.readAllBytes(new File(out, "a.log").toPath())));
        assertTrue(!new File(out, "a.txt").exists());
    }

    /**
     * Delete of one entry; a zipparam's prefix is a folder; a wrong password that passes zip4j's
     * header check fails on the entry's CRC; a missing archive is named; cfzip needs a file.
     */
    @Test
    public void entryPathPrefixPasswordAndMissingFiles() throws Exception {
        File src = src();
        String z = new File(dir.getRoot(), "t.zip").getPath();
        String w = new File(dir.getRoot(), "w.zip").getPath();
        String missing = new File(dir.getRoot(), "none.zip").getPath();
        // The zipparam folder b with prefix p stores c.txt as p/c.txt. The loop tries up to 5000
        // wrong passwords until one gets past the header check and fails on the CRC instead.
        assertEquals("b/c.txt,p/c.txt|invalid CRC|The action unzip on the zip file " + missing + " failed: zip file does not exist",
                run("<cfzip file='" + z + "' source='" + src + "'><cfzip file='" + z + "'><cfzipparam source='" + src + "/b' prefix='p'></cfzip>"
                + "<cfzip action='delete' file='" + z + "' entrypath='a.txt'><cfzip action='list' file='" + z + "' name='q'>"
                + "<cfzip file='" + w + "' source='" + src + "/a.txt' password='right' encryptionalgorithm='standard'>"
                + "<cfset crc = ''><cfloop index='i' from='1' to='5000'><cftry><cfzip action='read' file='" + w + "' entrypath='a.txt'"
                + " variable='v' password='w#i#'><cfset crc = 'no error'><cfbreak><cfcatch><cfif cfcatch.message contains 'CRC'>"
                + "<cfset crc = 'invalid CRC'><cfbreak></cfif></cfcatch></cftry></cfloop>"
                + "<cftry><cfzip action='unzip' file='" + missing + "' destination='" + dir.getRoot() + "'><cfcatch><cfset m = cfcatch.message></cfcatch></cftry>"
                + "<cfoutput>#ListSort(ValueList(q.name), 'text')#|#crc#|#m#</cfoutput>"));
        // A missing required attribute fails when the tag is checked. It reaches Java as an
        // exception, not as a CFML error.
        try {
            run("<cfzip action='list' name='q'>");
            fail();
        } catch (CFMLTagLibrary.MissingAttributeException e) {
            assertEquals("Attribute file is required for tag cfzip.", e.getMessage());
        }
    }
}
