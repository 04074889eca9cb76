package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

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

    /** Throws when the text is not a valid DDX document. */
    public static void validateDDX(String ddx, PageContext pageContext) throws PDFDocException {
        throw new UnsupportedOperationException("not written yet");
    }
}
