package coldfusion.runtime;

public class UndefinedVariableException extends ExpressionException {
    private static final long serialVersionUID = 1L;
}
