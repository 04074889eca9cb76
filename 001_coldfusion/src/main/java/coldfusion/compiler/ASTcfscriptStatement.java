package coldfusion.compiler;

/**
 * A script statement. Its type says which (3 assignment, 4 expression, 10 for-in...), and its
 * parts are named attributes (LVAL, RVAL, EXPR, PREDICATE, TEST, COLLECTION).
 */
public class ASTcfscriptStatement extends Node {
    public int stmtType;

    /** True for a statement the semantic analysis inserted. */
    public boolean insertedNode;

    /** The implicit variable an inserted array or struct initializer assigns. */
    public String implicitArrayStructVarName;

    public ASTcfscriptStatement(int id) {
        super(id);
    }

    public int getStatementType() {
        return stmtType;
    }

    public void setStatementType(int type) {
        stmtType = type;
    }

    public ExprNode getExpression(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void preTransformAssignment(Class numberType) {
        throw new UnsupportedOperationException("not written yet");
    }
}
