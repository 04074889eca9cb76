package coldfusion.runtime;

/**
 * The function named was called without the argument it needs.
 */
public class InvalidFunctionNoArgException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Public, so NeoException.getMessage can put it in for {functionName}.
     */
    public String functionName;

    public InvalidFunctionNoArgException(String functionName) {
        this.functionName = functionName;
    }
}
