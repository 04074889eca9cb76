package coldfusion.runtime;

/**
 * A value to sort on is not a simple value.
 */
public class StructSortValueNotSimpleException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * The key whose value is not simple.
     */
    public String key;

    public StructSortValueNotSimpleException(String key) {
        this.key = key;
    }
}
