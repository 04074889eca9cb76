package coldfusion.compiler;

/**
 * A script statement, also made for the tags that are statements (cfset, cfif, cfbreak,
 * cfcontinue, cfreturn, cfscript). Its type says which; its parts are named attributes, and
 * only a block's (and a loop's or if's) body is in the children:
 * <ul>
 * <li>1 BLOCK: children are the statements (also a cfscript tag, id JJTCFSCRIPT);
 * <li>2 IF: PREDICATE; child 0 the then block, child 1 (if any) the else block or, for
 *     cfelseif, the next IF;
 * <li>3 ASSIGNMENT: LVAL = RVAL (RVAL is null for "var x;");
 * <li>4 EXPRESSION: EXPR (a call, x++, or a compound assignment operator x += e);
 * <li>5 WHILE: TEST, child 0 the body block; 6 DO_WHILE: the same, TEST read after the body;
 * <li>7 FOR: INIT and UPDATE statements and TEST, each may be missing; child 0 the body block;
 * <li>8 RETURN (id JJTRETURN): RVAL, or none;
 * <li>9 BREAK, 11 CONTINUE: no parts;
 * <li>10 FOR_IN: ITEM (the loop variable), COLLECTION, child 0 the body block; declaresVar
 *     for "for (var x in c)".
 * </ul>
 * Index operators hoisted out of a statement (arr[i++]) stand as statements next to it.
 */
public class ASTcfscriptStatement extends Node {
    /**
     * These are the stmtType codes listed above; ASTtoolkit writes 4 for EXPRESSION as a bare
     * number, so they must keep their values.
     */
    public static final int BLOCK = 1;
    public static final int IF = 2;
    public static final int ASSIGNMENT = 3;
    public static final int EXPRESSION = 4;
    public static final int WHILE = 5;
    public static final int DO_WHILE = 6;
    public static final int FOR = 7;
    public static final int RETURN = 8;
    public static final int BREAK = 9;
    public static final int FOR_IN = 10;
    public static final int CONTINUE = 11;

    /**
     * 0 until set; no statement type uses 0.
     */
    public int stmtType;

    /** True for a statement the semantic analysis inserted. */
    public boolean insertedNode;

    /** The implicit variable an inserted array or struct initializer assigns. */
    public String implicitArrayStructVarName;

    /** For FOR_IN: the loop variable is declared with var. */
    public boolean declaresVar;

    public ASTcfscriptStatement(int id) {
        super(id);
    }

    public int getStatementType() {
        return stmtType;
    }

    public void setStatementType(int type) {
        stmtType = type;
    }

    /** The named part if it is an expression, else null. */
    public ExprNode getExpression(String name) {
        Node n = getNamedAttribute(name);
        // Null both for a missing part and for a part that is a statement, such as FOR's INIT or
        // UPDATE.
        return n instanceof ExprNode ? (ExprNode) n : null;
    }

    /**
     * Gives the assigned variable the type of the assigned value; a number is of numberType. A
     * quoted name ("#name#" = v) stays text.
     */
    public void preTransformAssignment(Class numberType) {
        ExprNode lval = getExpression("LVAL");
        ExprNode rval = getExpression("RVAL");
        // Nothing to do for "var x;" (no RVAL) or an untyped value; a quoted name is a literal and
        // keeps its String type.
        if (lval == null || rval == null || rval.getType() == null || lval instanceof ASTliteral) {
            return;
        }
        Class type = rval.getType();
        // Boxed and primitive double both count as numbers; e.g. x = 1 with numberType
        // double.class types x as double.
        if (type == Double.class || type == double.class) {
            type = numberType;
        }
        lval.setType(type);
    }
}
