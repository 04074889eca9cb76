package coldfusion.runtime;

/**
 * A variable that is read is not defined.
 */
public class UndefinedVariableException extends ExpressionException {
    private static final long serialVersionUID = 1L;
}
