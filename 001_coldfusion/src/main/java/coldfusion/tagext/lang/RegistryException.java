package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * A registry operation that failed.
 */
public class RegistryException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public RegistryException(String message) {
        msg = message;
    }
}
