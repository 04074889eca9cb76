package coldfusion.compiler;

/**
 * The arguments of a function call, as children in order: an expression for a positional
 * argument, an ASTtagAttribute (name and value) for a named one (f(a=1) or f(a: 1)).
 */
public class ASTfuncparams extends Node {

    /**
     * Positional and named arguments are told apart by node type.
     */
    public ASTfuncparams(int id) {
        super(id);
    }
}
