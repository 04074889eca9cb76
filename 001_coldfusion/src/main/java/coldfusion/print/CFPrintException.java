package coldfusion.print;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.util.MissingResourceException;

/**
 * Base of the cfprint errors. Unchecked, like the other application errors. The message of each
 * kind is the text of RB keyed by its class's simple name, with {field} standing for the value
 * of its public field of that name.
 */
public class CFPrintException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public CFPrintException() {
    }

    public CFPrintException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        if (msg != null) {
            return msg;
        }
        try {
            String text = RB.getString(this, getClass().getSimpleName());
            for (Field f : getClass().getFields()) {
                text = text.replace("{" + f.getName() + "}", String.valueOf(f.get(this)));
            }
            return text;
        } catch (MissingResourceException | IllegalAccessException e) {
            return super.getMessage();
        }
    }
}
