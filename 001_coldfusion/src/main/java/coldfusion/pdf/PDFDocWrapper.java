package coldfusion.pdf;

/**
 * A PDF value of CFML: an in-memory document with the password it was opened with.
 */
public class PDFDocWrapper {

    public String getPassword() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static PDFDocWrapper deepCopy(PDFDocWrapper source, String password) {
        throw new UnsupportedOperationException("not written yet");
    }
}
