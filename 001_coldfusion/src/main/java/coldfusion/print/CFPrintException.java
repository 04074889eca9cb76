package coldfusion.print;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the cfprint errors. Unchecked, like the other application errors.
 */
public class CFPrintException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public CFPrintException() {
    }

    public CFPrintException(Throwable cause) {
        super(cause);
    }
}
