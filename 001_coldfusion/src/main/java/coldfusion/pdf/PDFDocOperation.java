package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;

import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The operations on PDF documents that the PDF functions and tags use.
 */
public class PDFDocOperation {

    public PDFDocOperation() {
    }

    public PDFDocHandler getPdfDocHandler() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getSourceAsByte(PDFDocWrapper document, String password) throws IOException, PDFException {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Throws when the text is not a valid DDX document: XML whose root element is DDX. Text that
     * does not start with "<" is the path of a DDX file.
     */
    public static void validateDDX(String ddx, PageContext pageContext) throws PDFDocException {
        try {
            // The text is trimmed only for this test. XML text is parsed untrimmed as UTF-8 bytes,
            // and a path is resolved against the page.
            InputStream in = ddx.trim().startsWith("<") ? new ByteArrayInputStream(ddx.getBytes(StandardCharsets.UTF_8))
                    : VFSFileFactory.getInputStream(Utils.getFileFullPath(ddx, pageContext, true));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName returns null and every document would fail
            // the DDX check below.
            factory.setNamespaceAware(true);
            // A document with a DOCTYPE fails to parse, so it is reported as invalid DDX.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root;
            try {
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            // The match is case-sensitive and ignores any prefix, so "ddx:DDX" passes and "ddx"
            // fails.
            if (!"DDX".equals(root.getLocalName())) {
                throw new PDFDocException();
            }
        } catch (PDFDocException e) {
            throw e;
        } catch (Exception e) {
            throw new PDFDocException(e);
        }
    }
}
