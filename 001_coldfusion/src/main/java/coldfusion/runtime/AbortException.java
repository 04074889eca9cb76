package coldfusion.runtime;

/**
 * Ends the request early, as cfabort does; it is not an error.
 */
public class AbortException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
