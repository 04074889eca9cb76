package coldfusion.runtime;

import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.util.MissingResourceException;

/**
 * Base of the engine's runtime errors. Unchecked, so tags and functions throw it without a throws
 * clause. A wrapped cause is kept as rootCause; subclasses may replace it with a deeper cause.
 */
public class NeoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Set from the constructor's cause. getDetail shows its message.
     */
    protected Throwable rootCause;

    /**
     * The message set by a subclass. When null, the text of the package's RB keyed by the class's
     * simple name, {field} standing for the value of its public field of that name; without such
     * a text, the usual Throwable message.
     */
    protected String msg;

    /** The template and line of the innermost node the evaluator ran when the error came (line 0: not known). */
    public String template;
    public int line;
    /** The tag context: the CFML frames when the error came, innermost first (null: not known). */
    public java.util.List tagContext;

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
        rootCause = cause;
    }

    public String getMessage() {
        if (msg != null) {
            return msg;
        }
        try {
            // Looked up by simple class name. A missing text falls back to Throwable's own
            // message.
            String text = RB.getString(this, getClass().getSimpleName());
            // getFields returns public fields only, inherited ones included, so template, line and
            // tagContext can fill {template}, {line} and {tagContext} too. A null field prints as
            // "null".
            for (Field f : getClass().getFields()) {
                text = text.replace("{" + f.getName() + "}", String.valueOf(f.get(this)));
            }
            return text;
        } catch (MissingResourceException | IllegalAccessException e) {
            return super.getMessage();
        }
    }

    /**
     * The detail shown beside the message: the root cause's message, or an empty string when
     * there is no root cause or it has no message.
     */
    public String getDetail() {
        // Only rootCause's own message is used. A subclass that sets a deeper rootCause changes
        // what appears here.
        if (rootCause != null && rootCause.getMessage() != null) {
            return rootCause.getMessage();
        }
        return "";
    }
}
