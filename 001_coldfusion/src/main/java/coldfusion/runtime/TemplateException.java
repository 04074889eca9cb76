package coldfusion.runtime;

/**
 * An error in a template's source.
 */
public class TemplateException extends NeoException {
    private static final long serialVersionUID = 1L;

    /**
     * For errors with no underlying cause.
     */
    public TemplateException() {
    }

    public TemplateException(Throwable cause) {
        super(cause);
    }
}
