package coldfusion.compiler;

/** Builds parse tree nodes that the analysis puts in place of others. */
public class ASTtoolkit {

    /** A call of the page's method name with the given arguments. */
    public static ASTruntimeCall builtin(Node parent, String name, Node[] args) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static ExprNode literal(Node parent, String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** An expression statement of expr. */
    public static Node statementLevelExpr(ExprNode expr) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The page object that runs tag. */
    public static ExprNode pageInstanceExpr(Node parent, TagNode tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A static field, created once, holding a new object of type. */
    public static ExprNode staticObject(Node parent, Class type) {
        throw new UnsupportedOperationException("not written yet");
    }
}
