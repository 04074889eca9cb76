package coldfusion.tagext.validation;

/**
 * Checks that a value is a number within optional bounds.
 */
public class CFNumberValidator extends CFTypeValidator {

    /**
     * Negative and positive infinity mean no bound, so by default only the number test applies.
     */
    private double lower = Double.NEGATIVE_INFINITY;
    private double upper = Double.POSITIVE_INFINITY;
    private boolean lowerExclusive;
    private boolean upperExclusive;

    /** The lowest value allowed; with exclusive set the bound itself is not allowed. */
    public void setLowerBound(boolean exclusive, double bound) {
        lowerExclusive = exclusive;
        lower = bound;
    }

    public void setUpperBound(boolean exclusive, double bound) {
        upperExclusive = exclusive;
        upper = bound;
    }

    public void validate(String value) {
        double d;
        try {
            // Surrounding whitespace is allowed.
            d = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new CFTypeValidationException();
        }
        // NaN fails every comparison, so without the isNaN test it would pass any bounds.
        // "Infinity" parses and passes the default infinite bounds.
        if (Double.isNaN(d) || d < lower || d > upper || (lowerExclusive && d == lower) || (upperExclusive && d == upper))
            throw new CFTypeValidationException();
    }
}
