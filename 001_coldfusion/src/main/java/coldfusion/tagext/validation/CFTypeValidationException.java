package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A value that does not pass a type validation.
 */
public class CFTypeValidationException extends ApplicationException {
    /**
     * Declares no fields; the type alone tells which check failed.
     */
    private static final long serialVersionUID = 1L;
}
