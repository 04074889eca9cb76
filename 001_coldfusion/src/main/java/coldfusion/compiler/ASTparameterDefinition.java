package coldfusion.compiler;

/** The parameters of a function. */
public class ASTparameterDefinition extends Node {

    public ASTparameterDefinition(int id) {
        super(id);
    }

    public void addParameter(Token name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
