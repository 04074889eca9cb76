package coldfusion.runtime;

/**
 * An unknown character encoding.
 */
public class EncodingException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String encoding;

    /**
     * The encoding name as it was given.
     */
    public EncodingException(String encoding) {
        this.encoding = encoding;
    }
}
