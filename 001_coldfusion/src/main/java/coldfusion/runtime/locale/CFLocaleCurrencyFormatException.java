package coldfusion.runtime.locale;

import coldfusion.runtime.ApplicationException;

/**
 * A text that is no currency amount in the locale.
 */
public class CFLocaleCurrencyFormatException extends ApplicationException {
    /**
     * No value field: unlike the date and time exceptions, the rejected text is not kept here.
     */
    private static final long serialVersionUID = 1L;
}
