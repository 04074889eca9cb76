package coldfusion.runtime;

public class IllegalDateArgumentException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String value;

    public IllegalDateArgumentException(String value) {
        this.value = value;
    }
}
