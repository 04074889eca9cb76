package coldfusion.tagext.validation;

import coldfusion.runtime.Cast;

import java.util.Date;

/**
 * Checks that a value is of a CFML validation type (IsValid, cfparam type); a value that is not
 * throws CFTypeValidationException.
 *
 * This base accepts every simple value (a string, number, boolean or date: the type "string"); the
 * factory's validators narrow it.
 */
public class CFTypeValidator {

    /** A simple value is checked in its string form; any other value fails. */
    public void validate(Object value) {
        // Numbers and booleans go through the String overload, so a subclass that overrides only
        // that overload checks them too. A Date passes without a check.
        if (value instanceof String)
            validate((String) value);
        else if (value instanceof Number || value instanceof Boolean)
            validate(Cast._String(value));
        else if (!(value instanceof Date))
            throw new CFTypeValidationException();
    }

    /**
     * Accepts every string; subclasses narrow it.
     */
    public void validate(String value) {
    }
}
