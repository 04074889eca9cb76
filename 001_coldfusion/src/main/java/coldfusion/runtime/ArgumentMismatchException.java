package coldfusion.runtime;

/**
 * A function argument did not have the expected form.
 */
public class ArgumentMismatchException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String functionName;
    public String expected;
    public String found;

    /**
     * Only keeps the three values in public fields; no message text is built here.
     */
    public ArgumentMismatchException(String functionName, String expected, String found) {
        this.functionName = functionName;
        this.expected = expected;
        this.found = found;
    }
}
