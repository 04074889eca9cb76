package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/**
 * Reads and writes PDF documents through the PDF toolkit.
 */
public class PDFDocHandler {

    /** Whether the file at this path can be read as a PDF. */
    public static boolean readFile(String path) {
        // Any failure to open or parse it, a missing file included, answers false.
        try {
            java.io.InputStream in = coldfusion.vfs.VFSFileFactory.getInputStream(path);
            try {
                // The reader is opened only to see whether parsing succeeds, then closed at once.
                // The finally block closes the stream even when parsing throws.
                new com.lowagie.text.pdf.PdfReader(in).close();
                return true;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public PDFDocument readInternal(String password, Object source, boolean first, boolean second) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** With no destination the document comes back as its bytes. */
    public Object writeDocument(PDFDocument document, String destination) {
        throw new UnsupportedOperationException("not written yet");
    }
}
