package coldfusion.compiler;

/** An operator with its operands as children; the id tells which operator. */
public class ASToperator extends ExprNode {

    public ASToperator(int id) {
        super(id);
    }

    public void setOperator(Token t, int id, Class type) {
        throw new UnsupportedOperationException("not written yet");
    }
}
