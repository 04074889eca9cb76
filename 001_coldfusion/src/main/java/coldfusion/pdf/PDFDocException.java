package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

/**
 * An error in reading, checking or changing a PDF document.
 */
public class PDFDocException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Has no cause, as when a DDX document's root element is not DDX.
     */
    public PDFDocException() {
    }

    public PDFDocException(Throwable cause) {
        super(cause);
    }
}
