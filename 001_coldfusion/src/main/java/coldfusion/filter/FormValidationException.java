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
        msg = "Form entries are incomplete or invalid.";
    }

    /** The failed fields' messages, one after another. */
    public String getDetail() {
        StringBuilder detail = new StringBuilder();
        // Messages are joined by single spaces; an empty list gives "".
        for (int i = 0; i < errors.size(); i++) {
            detail.append(i > 0 ? " " : "").append(errors.get(i));
        }
        return detail.toString();
    }
}
