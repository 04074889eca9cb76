package coldfusion.runtime.locale;

import coldfusion.runtime.ApplicationException;

/**
 * A value that cannot be formatted as a date in the locale.
 */
public class CFLocaleDateFormatException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * The value that failed as it was given; null when the caller passed null.
     */
    public String value;

    public CFLocaleDateFormatException(String value) {
        this.value = value;
    }
}
