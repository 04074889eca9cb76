package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/** IsDDX (text or file) and IsPDFFile from a template. */
public class PdfCheckTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void ddxAndPdfChecks() throws Exception {
        Document doc = new Document();
        // a.pdf must be a real PDF for IsPDFFile to return YES, and t.cfm is the non-PDF case.
        PdfWriter.getInstance(doc, new FileOutputStream(dir.newFile("a.pdf")));
        doc.open();
        doc.add(new Paragraph("x"));
        doc.close();
        Files.write(dir.newFile("b.ddx").toPath(), "<DDX><PDF result='o'/></DDX>".getBytes(StandardCharsets.UTF_8));
        File f = dir.newFile("t.cfm");
        // IsDDX accepts text or a path: '<DDX>' is unclosed and '<x/>' has the wrong root, so both
        // are NO. 'b.ddx' is found beside the template, and a missing file gives NO.
        Files.write(f.toPath(), ("<cfoutput>#IsDDX('<DDX/>')#,#IsDDX('<x/>')#,#IsDDX('<DDX>')#,#IsDDX('b.ddx')#,"
                + "#IsDDX('none.ddx')#,#IsPDFFile('a.pdf')#,#IsPDFFile('t.cfm')#</cfoutput>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("YES,NO,NO,YES,NO,YES,NO", response.getContentAsString());
    }
}
