package coldfusion.runtime;

/**
 * The scope argument of StructFindKey or StructFindValue is neither one nor all.
 */
public class InvalidSearchScopeException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /**
     * The scope given; public, so getMessage can fill {scope}.
     */
    public String scope;

    public InvalidSearchScopeException(String scope) {
        this.scope = scope;
    }
}
