package coldfusion.filter;

import coldfusion.runtime.NeoException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Server-side validation of form fields named by a hidden field with a validation suffix.
 */
public class FieldValidator {

    /** The validation suffixes of hidden form fields, upper-cased. */
    public static final Set suffixes = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        "_INTEGER", "_FLOAT", "_RANGE", "_DATE", "_TIME", "_EURODATE", "_REQUIRED"})));

    /** A required field was not filled in. */
    public static class RequiredValidatorException extends NeoException {
        public String fieldName;
        public String value;

        public RequiredValidatorException(String fieldName, String value) {
            this.fieldName = fieldName;
            this.value = value;
        }
    }

    public FieldValidator() {
    }

    /** True for a field name that is handled by a special validator rather than by suffix. */
    public static boolean isSpecialValidator(String fieldName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Checks the field that validatorField guards; returns its error message or "". */
    public String validate(String validatorField, String suffix, FormScope form) {
        throw new UnsupportedOperationException("not written yet");
    }
}
