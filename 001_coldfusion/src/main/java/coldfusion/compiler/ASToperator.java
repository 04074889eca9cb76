package coldfusion.compiler;

/**
 * An operator with its operands as children; the id tells which operator (the OP_ constants of
 * cfml40TreeConstants) and type the type of its value (Double, Boolean, String or Object).
 */
public class ASToperator extends ExprNode {
    /** The operator's token as written. */
    public Token operatorToken;

    public ASToperator(int id) {
        super(id);
    }

    public void setOperator(Token t, int id, Class type) {
        operatorToken = t;
        // This also changes the node id, so a node made as one operator can be turned into
        // another.
        this.id = id;
        setType(type);
    }
}
