package coldfusion.runtime;

/**
 * A value is not a valid date, or a date part is not known.
 */
public class IllegalDateArgumentException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Public, so NeoException.getMessage can put it in for {value}.
     */
    public String value;

    public IllegalDateArgumentException(String value) {
        this.value = value;
    }
}
