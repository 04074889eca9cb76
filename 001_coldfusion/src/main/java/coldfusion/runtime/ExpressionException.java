package coldfusion.runtime;

/**
 * An error in evaluating an expression or calling a built-in function.
 */
public class ExpressionException extends NeoException {
    private static final long serialVersionUID = 1L;

    public ExpressionException() {
    }

    /**
     * NeoException keeps cause as rootCause, whose message getDetail returns.
     */
    public ExpressionException(Throwable cause) {
        super(cause);
    }
}
