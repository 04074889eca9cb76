package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file, directory, in-memory and INI functions, called on a page as a template calls them. */
public class FileFunctionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An anonymous subclass gives a page instance that the functions are called on.
     */
    private final CFPage page = new CFPage() {};
    private String dir;

    @Before
    public void setUp() {
        // A security service with the sandbox off, as the server sets it at start.
        ServiceFactory.setSecurityService((SecurityService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { SecurityService.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // The calling template sits in the temp folder: relative paths are taken from there.
        FusionContext fc = new FusionContext();
        fc.setPagePath(new File(tmp.getRoot(), "page.cfm").getPath());
        FusionContext.setCurrent(fc);
        // Ends with the separator so file names can be appended to make absolute paths.
        dir = tmp.getRoot().getPath() + File.separator;
    }

    @After
    public void tearDown() {
        // Clears the thread's context and the security service so later tests start without them.
        FusionContext.setCurrent(null);
        ServiceFactory.setSecurityService(null);
    }

    @Test
    public void writeThenReadWholeAndByLine() {
        // char 10 is a bare line feed. FileRead returns it unchanged, and FileReadLine splits on
        // it.
        page.FileWrite("x.txt", "a" + (char) 10 + "b");
        assertEquals("a\nb", page.FileRead(dir + "x.txt"));
        FileStreamWrapper f = page.FileOpen("x.txt");
        StringBuilder lines = new StringBuilder();
        // EOF is checked before each read, so two lines give "a|b|" and no empty third line.
        while (!page.FileIsEOF(f)) {
            lines.append(page.FileReadLine(f)).append('|');
        }
        page.FileClose(f);
        assertEquals("a|b|", lines.toString());
    }

    @Test
    public void seekableFileSeeksAndSkips() {
        page.FileWrite("s.txt", "0123456789");
        // True opens the file seekable. Seeking to 4 and skipping 2 leaves the position at 6, so
        // reading 3 characters gives "678".
        FileStreamWrapper f = page.FileOpen("s.txt", "read", "utf-8", true);
        page.FileSeek(f, 4);
        page.FileSkipBytes(f, 2);
        assertEquals("678", page.FileRead(f, "3"));
        page.FileClose(f);
        // Without the seekable flag, seek fails with operation "seek".
        FileStreamWrapper g = page.FileOpen("s.txt");
        try {
            page.FileSeek(g, 1);
            fail();
        } catch (FileTag.SingleFileOperationException e) {
            assertEquals("seek", e.operation);
        }
        page.FileClose(g);
    }

    @Test
    public void copyMoveDelete() throws Exception {
        page.FileWrite("a.txt", "x");
        page.DirectoryCreate("sub");
        // Copying into an existing directory keeps the name, so the file lands at sub/a.txt.
        page.FileCopy("a.txt", "sub");
        page.FileMove("a.txt", "b.txt");
        assertFalse(page.FileExists(dir + "a.txt"));
        assertEquals("x", page.FileRead("sub/a.txt"));
        // A null separator appends the platform line separator after the text.
        page.FileAppend("b.txt", "y", null);
        assertEquals("xy" + System.lineSeparator(), page.FileRead("b.txt"));
        page.FileDelete("b.txt");
        assertFalse(page.FileExists(dir + "b.txt"));
        // The mode's digits are read as octal: 640 gives owner rw, group r, others nothing. This
        // needs a POSIX file system.
        page.FileSetAccessMode("sub/a.txt", 640);
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "sub/a.txt").toPath())));
    }

    @Test
    public void directoryListRecursesFiltersAndDeletes() {
        page.DirectoryCreate("d/s");
        page.FileWrite("d/a.txt", "1");
        page.FileWrite("d/s/b.txt", "22");
        page.FileWrite("d/s/c.log", "3");
        // A recursive listing gives paths relative to the listed directory, with the platform
        // separator, and includes directories.
        assertEquals(Arrays.asList("a.txt", "s", "s" + File.separator + "b.txt", "s" + File.separator + "c.log"),
                page.DirectoryList("d", true, "name"));
        // The filter drops c.log, "file" drops s, and size desc puts b.txt (2 bytes) before a.txt
        // (1 byte).
        assertEquals(Arrays.asList("s" + File.separator + "b.txt", "a.txt"),
                page.DirectoryList("d", true, "name", "*.txt", "size desc", "file"));
        // The filtered copy skips c.log, so f holds only a.txt, s and s/b.txt.
        page.DirectoryCopy("d", "e", true, "*.txt");
        page.DirectoryRename("e", "f");
        assertFalse(page.DirectoryExists(dir + "e"));
        assertEquals(Arrays.asList("a.txt", "s", "s" + File.separator + "b.txt"), page.DirectoryList("f", true, "name"));
        // A non-recursive delete of a non-empty directory fails and leaves the directory in place.
        try {
            page.DirectoryDelete("d");
            fail();
        } catch (FileTag.SingleFileOperationException e) {
            assertTrue(page.DirectoryExists(dir + "d"));
        }
        page.DirectoryDelete("d", true);
        assertFalse(page.DirectoryExists(dir + "d"));
    }

    @Test
    public void inMemoryFilesAndTheirMetadata() {
        page.FileWrite("ram:///t/x.txt", "hello");
        assertEquals("hello", page.FileRead("ram:///t/x.txt"));
        assertEquals(Arrays.asList("ram:///t/x.txt"), page.DirectoryList("ram:///t"));
        Map meta = page.GetVFSMetadata("ram");
        // Metadata values are strings. Used covers at least the 5 bytes of "hello", and Free is
        // Limit minus Used.
        assertTrue(Long.parseLong((String) meta.get("Used")) >= 5);
        assertEquals(Long.parseLong((String) meta.get("Limit")) - Long.parseLong((String) meta.get("Used")),
                Long.parseLong((String) meta.get("Free")));
        try {
            page.FileSetAccessMode("ram:///t/x.txt", 644);
            fail();
        } catch (FileTag.ModeNotSupportedException e) {
        }
        page.FileDelete("ram:///t/x.txt");
        assertFalse(page.FileExists("ram:///t/x.txt"));
    }

    @Test
    public void profileStrings() {
        String ini = dir + "t.ini";
        // Returns "" on success, even when the file is created by this call.
        assertEquals("", page.SetProfileString(ini, "s", "k", "v"));
        page.SetProfileString(ini, "other", "a", "1");
        // Section names match regardless of case, so "S" adds k2 to section s.
        page.SetProfileString(ini, "S", "k2", "w");
        assertEquals("v", page.GetProfileString(ini, "s", "k"));
        assertEquals("", page.GetProfileString(ini, "s", "none"));
        assertEquals("k,k2", page.GetProfileSections(ini).get("s"));
        assertEquals("a", page.GetProfileSections(ini).get("other"));
    }

    @Test
    public void pdfFileIsToldByItsContent() throws Exception {
        com.lowagie.text.Document doc = new com.lowagie.text.Document();
        com.lowagie.text.pdf.PdfWriter.getInstance(doc, new java.io.FileOutputStream(dir + "p.pdf"));
        doc.open();
        doc.add(new com.lowagie.text.Paragraph("x"));
        doc.close();
        // Copying to a .txt name and writing text to a .pdf name shows that the check reads
        // content, not the extension.
        page.FileCopy("p.pdf", "p.txt");
        page.FileWrite("q.pdf", "not a pdf");
        assertTrue(page.IsPDFFile("p.txt"));
        assertFalse(page.IsPDFFile("q.pdf"));
    }

    @Test
    public void readingAMissingFileIsAFileNotFoundError() {
        try {
            page.FileRead("nothere.txt");
            fail();
        } catch (FileTag.SingleFileOperationException e) {
            // The relative name is resolved against the page's folder, and the cause is
            // FileNotFoundException.
            assertEquals(dir + "nothere.txt", e.path);
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }
}
