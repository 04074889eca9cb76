package coldfusion.runtime;

public class IllegalStructAccessException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String key;

    public IllegalStructAccessException(String key) {
        this.key = key;
    }
}
