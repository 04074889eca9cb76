package coldfusion.compiler;

/** A tag attribute: its name and either a constant or an expression as value. */
public class ASTtagAttribute extends Node {

    public ASTtagAttribute(int id) {
        super(id);
    }

    public String getName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setName(Token name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setConstantValue(Token value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setRuntimeValue(ExprNode value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Node getValueNode() {
        throw new UnsupportedOperationException("not written yet");
    }
}
