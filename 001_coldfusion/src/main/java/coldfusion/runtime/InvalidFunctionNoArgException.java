package coldfusion.runtime;

public class InvalidFunctionNoArgException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String functionName;

    public InvalidFunctionNoArgException(String functionName) {
        this.functionName = functionName;
    }
}
