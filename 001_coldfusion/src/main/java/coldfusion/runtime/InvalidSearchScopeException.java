package coldfusion.runtime;

public class InvalidSearchScopeException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String scope;

    public InvalidSearchScopeException(String scope) {
        this.scope = scope;
    }
}
