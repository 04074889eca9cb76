package coldfusion.runtime;

/**
 * Ends the request early, as cfabort does; it is not an error. It is a NeoException so that code
 * which passes engine exceptions through unchanged (and wraps any other) lets it pass.
 */
public class AbortException extends NeoException {
    /**
     * Fixed serial version, since the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;
}
