package coldfusion.compiler;

/**
 * An expression that names a variable: a simple name, or a structure key or an array element
 * of its stem.
 */
public abstract class VariableReference extends ExprNode {

    public VariableReference(int id) {
        super(id);
    }

    /** The reference this one is taken from ("a" of "a.b"), or null for a simple name. */
    public VariableReference getStem() {
        throw new UnsupportedOperationException("not written yet");
    }
}
