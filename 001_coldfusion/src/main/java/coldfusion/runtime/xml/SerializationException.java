package coldfusion.runtime.xml;

/**
 * A value that could not be turned into XML or back.
 */
public class SerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializationException() {
    }

    /**
     * The cause keeps the underlying failure so it stays visible in the stack trace.
     */
    public SerializationException(Throwable cause) {
        super(cause);
    }
}
