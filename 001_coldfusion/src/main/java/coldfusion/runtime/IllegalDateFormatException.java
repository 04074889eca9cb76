package coldfusion.runtime;

/**
 * A date format (style) is not known.
 */
public class IllegalDateFormatException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Public, so NeoException.getMessage can put it in for {format}.
     */
    public String format;

    public IllegalDateFormatException(String format) {
        this.format = format;
    }
}
