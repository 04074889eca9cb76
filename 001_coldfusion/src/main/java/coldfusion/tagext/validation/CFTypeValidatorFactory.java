package coldfusion.tagext.validation;

/**
 * Gives the validator of a validation type.
 */
public class CFTypeValidatorFactory {

    /** The validator of a type name (integer, email, uuid...), or null for an unknown name. */
    public static CFTypeValidator getExtendedValidator(String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static CFTypeValidator getRegExValidator(String pattern) {
        throw new UnsupportedOperationException("not written yet");
    }
}
