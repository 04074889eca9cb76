package coldfusion.compiler;

import coldfusion.runtime.NeoException;

/**
 * A state the compiler should never reach; it carries what it found there.
 */
public class CompilerInternalException extends NeoException {
    private static final long serialVersionUID = 1L;

    public Object info;

    public CompilerInternalException(Throwable cause) {
        super(cause);
        // The cause is also kept as info, so info is set by either constructor.
        info = cause;
    }

    public CompilerInternalException(Object info) {
        this.info = info;
    }
}
