package coldfusion.compiler;

/**
 * An expression that names a variable: a simple name, or a structure key or an array element
 * of its stem. The stem is the named attribute "STEM" (not a child).
 */
public abstract class VariableReference extends ExprNode {

    public VariableReference(int id) {
        super(id);
    }

    /** The reference this one is taken from ("a" of "a.b"), or null for a simple name. */
    public VariableReference getStem() {
        Node stem = getNamedAttribute("STEM");
        // A stem that is not a reference, such as a call's result, yields null here.
        return stem instanceof VariableReference ? (VariableReference) stem : null;
    }

    /** Sets the stem (any expression, e.g. a call's result) and makes this its parent. */
    public void setStem(ExprNode stem) {
        // The stem is a named attribute, not a child, so its parent has to be set here.
        setNamedAttribute("STEM", stem);
        if (stem != null) {
            stem.jjtSetParent(this);
        }
    }
}
