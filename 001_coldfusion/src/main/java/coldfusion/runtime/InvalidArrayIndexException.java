package coldfusion.runtime;

public class InvalidArrayIndexException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public int index;
    public int size;

    public InvalidArrayIndexException(int index, int size) {
        this.index = index;
        this.size = size;
    }
}
