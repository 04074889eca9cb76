package coldfusion.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.runtime.TemplatePage;
import coldfusion.security.SecurityManager;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Printing checks on CUPS's cups-pdf queue PDF (.ci/run adds it), which writes each job to
 * ~/PDF of the printing user.
 */
public class PrintTemplateTest {

    /**
     * The folder holds each template and the PDFs it prints, and its path is also handed to the
     * security service in run.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The folder may not exist until cups-pdf writes its first job, so every count checks
     * isDirectory before listing.
     */
    private final File out = new File(System.getProperty("user.home"), "PDF");

    @After
    public void tearDown() {
        // ServiceFactory is static, so the security service set in run is cleared here to keep it
        // out of later tests.
        ServiceFactory.setSecurityService(null);
    }

    private String run(String cfml) throws Exception {
        // the security service the server sets at start, sandbox off
        ServiceFactory.setSecurityService(new SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        // Each run writes a new file with a fresh name, so repeated runs in one test never
        // overwrite each other.
        File f = dir.newFile();
        Files.write(f.toPath(), cfml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    /** A three-page PDF; with noPrint its permissions deny printing. */
    private void pdf(String name, boolean noPrint) throws Exception {
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(new File(dir.getRoot(), name)));
        if (noPrint) {
            // A null user password lets the file open without a password, and permissions 0 grant
            // nothing, printing included.
            w.setEncryption(null, "owner".getBytes(), 0, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        d.open();
        for (int i = 1; i <= 3; i++) {
            d.newPage();
            d.add(new Paragraph("Page " + i));
        }
        d.close();
    }

    /** The pages of the next PDF that cups-pdf writes after the files there were counted. */
    private int printedPages(int before) throws Exception {
        // Waits at most 300 × 100 ms = 30 s for a file beyond the count taken before printing.
        for (int i = 0; i < 300 && (!out.isDirectory() || out.list().length <= before); i++) {
            Thread.sleep(100);
        }
        File newest = null;
        for (File f : out.listFiles()) {
            // The newest by modification time is taken as the job just printed; on a tie the file
            // seen first stays.
            newest = newest == null || f.lastModified() > newest.lastModified() ? f : newest;
        }
        // The reader fails while cups-pdf is still writing, so it retries up to 51 times, about 5
        // s, then rethrows the last error.
        for (int i = 0;; i++) {
            try {
                return new PdfReader(newest.getPath()).getNumberOfPages();
            } catch (java.io.IOException stillBeingWritten) {
                if (i == 50) {
                    throw stillBeingWritten;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void printsPagesAndSubsetsOnTheCupsPdfQueue() throws Exception {
        pdf("three-pages.pdf", false);
        // The count is taken before printing so printedPages waits for the file this job adds.
        int before = out.isDirectory() ? out.list().length : 0;
        String r = run("<cfoutput>#GetPrinterList()#|#GetPrinterInfo('PDF').printer#|"
                + "#ListFind(GetPrinterInfo('PDF').paper, 'iso-a4')# </cfoutput>"
                + "<cfprint source=\"three-pages.pdf\" printer=\"PDF\" pages=\"2-3\">");
        // PDF must be in the list and report itself by name, and ListFind must place iso-a4 at 1
        // or later; a 0 for a missing paper fails the pattern.
        assertTrue(r, r.matches("(.*,)?PDF(,.*)?\\|PDF\\|[1-9]\\d* "));
        // Pages 2-3 of the three pages give 2.
        assertEquals(2, printedPages(before));
        run("<cfprint source=\"three-pages.pdf\" printer=\"PDF\" pagesubset=\"even\">");
        // The first job already added one file. Of pages 1..3, only page 2 is even.
        assertEquals(1, printedPages(before + 1));
    }

    @Test
    public void unknownPrinterAndNoPrintPermissionAreErrors() throws Exception {
        pdf("three-pages.pdf", false);
        pdf("noprint.pdf", true);
        String r = run("<cfoutput><cftry><cfprint source=\"three-pages.pdf\" printer=\"nope\">"
                + "<cfcatch>#cfcatch.message#</cfcatch></cftry>|"
                + "<cftry><cfprint source=\"noprint.pdf\" printer=\"PDF\"><cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>");
        assertTrue(r, r.startsWith("The printer nope is not available. The printers: ") && r.contains("PDF"));
        assertTrue(r, r.endsWith("|The document's permissions do not allow printing (AllowPrintHigh)."));
    }
}
