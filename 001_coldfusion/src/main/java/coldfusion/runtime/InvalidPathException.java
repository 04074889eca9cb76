package coldfusion.runtime;

/**
 * A variable path or file path given to a function is not valid.
 */
public class InvalidPathException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Both public, so NeoException.getMessage fills {functionName} and {path} in its text.
     */
    public String functionName;
    public String path;

    public InvalidPathException(String functionName, String path) {
        this.functionName = functionName;
        this.path = path;
    }
}
