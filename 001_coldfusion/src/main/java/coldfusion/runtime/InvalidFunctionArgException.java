package coldfusion.runtime;

/**
 * Argument argNumber of a built-in function has a value it does not accept.
 */
public class InvalidFunctionArgException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String functionName;
    public int argNumber;
    public Object value;
    public String expected;

    public InvalidFunctionArgException(String functionName, int argNumber, Object value, String expected) {
        this.functionName = functionName;
        this.argNumber = argNumber;
        this.value = value;
        this.expected = expected;
        // Setting msg bypasses the resource text. A null value prints as "null", for example
        // "Argument 2 of function Left is null; it must be ...".
        msg = "Argument " + argNumber + " of function " + functionName + " is " + value + "; it must be " + expected + ".";
    }
}
