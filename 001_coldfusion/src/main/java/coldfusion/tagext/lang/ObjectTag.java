package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cfobject tag.
 */
public class ObjectTag extends GenericTag {

    /** A class that cannot be loaded or instantiated. */
    public static class InvalidClassException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        /**
         * No message is set here; the exception's type alone names the error.
         */
        public InvalidClassException() {
        }
    }
}
