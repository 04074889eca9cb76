package coldfusion.runtime;

/**
 * The struct function does not support this map class.
 */
public class UnsupportedStructFunctionException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String functionName;
    public String className;

    /**
     * No msg is set here. Only the function and map class names are recorded.
     */
    public UnsupportedStructFunctionException(String functionName, String className) {
        this.functionName = functionName;
        this.className = className;
    }
}
