package coldfusion.runtime;

/**
 * A number lies outside the range low..high.
 */
public class IllegalNumRangeException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * Public fields, so NeoException.getMessage fills {value}, {low} and {high} in its text.
     */
    public double value;
    public int low;
    public int high;

    public IllegalNumRangeException(double value, int low, int high) {
        this.value = value;
        this.low = low;
        this.high = high;
    }
}
