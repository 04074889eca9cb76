package coldfusion.runtime.locale;

import coldfusion.runtime.ApplicationException;

/**
 * A locale name or Java locale that has no CFML locale.
 */
public class CFLocaleMgrException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * The rejected name or locale string; null when the input itself was null.
     */
    public String locale;

    public CFLocaleMgrException(String locale) {
        this.locale = locale;
    }
}
