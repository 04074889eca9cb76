package coldfusion.excel;

import coldfusion.runtime.ApplicationException;

/**
 * A spreadsheet could not be read, written or updated; action names which ("read", "write",
 * "update").
 */
public class ExcelProcessException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public String action;

    public ExcelProcessException(String action, Throwable cause) {
        super(cause);
        // Kept as given; nothing checks that it is one of the three actions.
        this.action = action;
    }
}
