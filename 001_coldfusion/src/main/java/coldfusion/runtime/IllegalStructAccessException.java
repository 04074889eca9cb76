package coldfusion.runtime;

/**
 * A struct key is missing, or its value is not a struct where one is needed.
 */
public class IllegalStructAccessException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Public, so NeoException.getMessage can put it in for {key}.
     */
    public String key;

    public IllegalStructAccessException(String key) {
        this.key = key;
    }
}
