package coldfusion.tagext.validation;

/**
 * Checks that a value is of a CFML validation type (IsValid, cfparam type); a value that is not
 * throws CFTypeValidationException.
 */
public class CFTypeValidator {

    public void validate(Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void validate(String value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
