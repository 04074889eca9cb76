package coldfusion.compiler;

/** A variable named by one name. */
public class ASTsimpleVariableReference extends VariableReference {

    public ASTsimpleVariableReference(int id) {
        super(id);
    }

    public ASTsimpleVariableReference(Token name) {
        super(0);
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCodegenVariableName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setImplicitVariable(boolean implicit) {
        throw new UnsupportedOperationException("not written yet");
    }
}
