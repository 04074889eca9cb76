package coldfusion.compiler;

/** A key of a structure: stem.key. */
public class ASTstructureReference extends VariableReference {
    /** True when the reference is assigned to. */
    public boolean isLHS;

    public ASTstructureReference(int id) {
        super(id);
    }

    public String[] getStructureKeys() {
        throw new UnsupportedOperationException("not written yet");
    }
}
