package coldfusion.runtime;

/**
 * Base of the engine's runtime errors. Unchecked, so tags and functions throw it without a throws
 * clause. A wrapped cause is kept as rootCause; subclasses may replace it with a deeper cause.
 */
public class NeoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected Throwable rootCause;

    /** The message set by a subclass; when null the usual Throwable message is used. */
    protected String msg;

    /** The template and line of the innermost node the evaluator ran when the error came (line 0: not known). */
    public String template;
    public int line;

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
        rootCause = cause;
    }

    public String getMessage() {
        return msg != null ? msg : super.getMessage();
    }

    /**
     * The detail shown beside the message: the root cause's message, or an empty string when
     * there is no root cause or it has no message.
     */
    public String getDetail() {
        if (rootCause != null && rootCause.getMessage() != null) {
            return rootCause.getMessage();
        }
        return "";
    }
}
