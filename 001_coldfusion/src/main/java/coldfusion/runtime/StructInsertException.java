package coldfusion.runtime;

/**
 * The key already exists and overwriting was not allowed.
 */
public class StructInsertException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * The key that was already present.
     */
    public String key;

    public StructInsertException(String key) {
        this.key = key;
    }
}
