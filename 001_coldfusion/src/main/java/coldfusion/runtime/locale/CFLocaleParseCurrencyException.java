package coldfusion.runtime.locale;

import coldfusion.runtime.ApplicationException;

/**
 * A value that cannot be formatted as currency in the locale.
 */
public class CFLocaleParseCurrencyException extends ApplicationException {
    /**
     * No value field: the rejected value is not kept here.
     */
    private static final long serialVersionUID = 1L;
}
