package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * A character set that Java does not know.
 */
public class InvalidCharsetException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * The charset name exactly as it was given, so a handler can report the one that was refused.
     */
    public String charset;

    public InvalidCharsetException(String charset) {
        this.charset = charset;
        msg = "The charset " + charset + " is not known.";
    }
}
