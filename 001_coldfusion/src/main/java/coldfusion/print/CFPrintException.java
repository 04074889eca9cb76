package coldfusion.print;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the cfprint errors. Unchecked, like the other application errors; the message of each
 * kind is the text of RB keyed by its class's simple name (see NeoException).
 */
public class CFPrintException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public CFPrintException() {
    }

    /**
     * The printing failure is passed up as this error's cause.
     */
    public CFPrintException(Throwable cause) {
        super(cause);
    }
}
