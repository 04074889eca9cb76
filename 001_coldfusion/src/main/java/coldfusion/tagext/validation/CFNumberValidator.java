package coldfusion.tagext.validation;

/**
 * Checks that a value is a number within optional bounds.
 */
public class CFNumberValidator extends CFTypeValidator {

    /** The lowest value allowed; with exclusive set the bound itself is not allowed. */
    public void setLowerBound(boolean exclusive, double bound) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setUpperBound(boolean exclusive, double bound) {
        throw new UnsupportedOperationException("not written yet");
    }
}
