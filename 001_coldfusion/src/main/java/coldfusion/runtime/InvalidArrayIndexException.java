package coldfusion.runtime;

/**
 * An index lies outside 1..size.
 */
public class InvalidArrayIndexException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public int index;
    public int size;

    public InvalidArrayIndexException(int index, int size) {
        this.index = index;
        this.size = size;
        // Setting msg bypasses the resource text. For example, index 5 and size 3 give "The index
        // 5 is out of range for an array of length 3."
        msg = "The index " + index + " is out of range for an array of length " + size + ".";
    }
}
