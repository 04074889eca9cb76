package coldfusion.runtime;

/**
 * A list position lies outside 1..length.
 */
public class InvalidListIndexException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String functionName;
    public int index;
    public int length;

    public InvalidListIndexException(String functionName, int index, int length) {
        this.functionName = functionName;
        this.index = index;
        this.length = length;
        // Setting msg bypasses the resource text. For example, index 4 and length 3 give "In
        // function ListGetAt, the index 4 is out of range for a list of length 3."
        msg = "In function " + functionName + ", the index " + index + " is out of range for a list of length "
                + length + ".";
    }
}
