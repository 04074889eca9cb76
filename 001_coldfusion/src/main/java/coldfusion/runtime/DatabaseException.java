package coldfusion.runtime;

/**
 * An error reported by or about a data source.
 */
public class DatabaseException extends NeoException {
    private static final long serialVersionUID = 1L;

    public DatabaseException() {
    }

    /**
     * The data source's error is kept as the cause.
     */
    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
