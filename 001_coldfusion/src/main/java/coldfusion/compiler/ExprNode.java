package coldfusion.compiler;

/**
 * A node of the parse tree that stands for an expression, with the Java type its value has.
 */
public abstract class ExprNode extends Node {
    /**
     * Null until set.
     */
    protected Class type;

    public ExprNode(int id) {
        super(id);
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }
}
