package coldfusion.compiler;

/** A list of nodes: a tag's or function's attributes, as ASTtagAttribute children. */
public class ASTexprlist extends Node {

    /**
     * Callers cast every child to ASTtagAttribute without checking.
     */
    public ASTexprlist(int id) {
        super(id);
    }
}
