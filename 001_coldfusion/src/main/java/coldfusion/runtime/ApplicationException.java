package coldfusion.runtime;

/**
 * An error in the application's use of a tag or function.
 */
public class ApplicationException extends NeoException {
    private static final long serialVersionUID = 1L;

    public ApplicationException() {
    }

    /**
     * Wraps a throwable the engine caught, keeping it as the cause.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
