package coldfusion.filter;

import coldfusion.runtime.NeoException;

import java.util.List;

/**
 * A form failed server-side validation; errors holds one message per failed field.
 */
public class FormValidationException extends NeoException {

    public List errors;

    public FormValidationException(List errors) {
        this.errors = errors;
    }
}
