package coldfusion.runtime;

/**
 * JavaCast was asked for a type it does not know.
 */
public class JavaCastException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Public, so NeoException.getMessage can put it in for {type}.
     */
    public String type;

    public JavaCastException(String type) {
        this.type = type;
    }
}
