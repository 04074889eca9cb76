package coldfusion.compiler;

/** The arguments of a function call. */
public class ASTfuncparams extends Node {

    public ASTfuncparams(int id) {
        super(id);
    }
}
