package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/** Builds parse tree nodes that the analysis puts in place of others. */
public class ASTtoolkit {

    /** A call of the page's method name with the given arguments. */
    public static ASTruntimeCall builtin(Node parent, String name, Node[] args) {
        // The call takes its source position from parent.
        ASTruntimeCall call = new ASTruntimeCall(name, parent.getStartToken());
        call.setParser(parent.parser);
        call.jjtSetParent(parent);
        ASTfuncparams params = new ASTfuncparams(cfml40TreeConstants.JJTFUNCPARAMS);
        params.setParser(parent.parser);
        params.setStartToken(parent.getStartToken());
        for (int i = 0; i < args.length; i++) {
            // A missing optional argument (cfparam without DEFAULT) is passed as null.
            Node arg = args[i] != null ? args[i] : new ASTliteral(null, parent);
            params.jjtAddChild(arg, i);
            arg.jjtSetParent(params);
        }
        params.jjtSetParent(call);
        call.setArguments(params);
        // Marked simple so that isBuiltin can take it for a built-in call.
        call.setSimpleReference(true);
        return call;
    }

    public static ExprNode literal(Node parent, String value) {
        ASTliteral literal = new ASTliteral(value, parent);
        literal.jjtSetParent(parent);
        literal.setParser(parent.parser);
        literal.setType(String.class);
        return literal;
    }

    /** An expression statement of expr. */
    public static Node statementLevelExpr(ExprNode expr) {
        ASTcfscriptStatement statement = new ASTcfscriptStatement(cfml40TreeConstants.JJTCFSCRIPTSTATEMENT);
        // 4 is ASTcfscriptStatement.EXPRESSION.
        statement.setStatementType(4);
        statement.setParser(expr.parser);
        statement.setStartToken(expr.getStartToken());
        statement.setEndToken(expr.getEndToken());
        // Only the parent pointer is set; the caller has to put the statement among that parent's
        // children in expr's place.
        statement.jjtSetParent(expr.jjtGetParent());
        statement.setNamedAttribute("EXPR", expr);
        expr.jjtSetParent(statement);
        return statement;
    }

    /** The page object that runs tag. */
    public static ExprNode pageInstanceExpr(Node parent, TagNode tag) {
        // "this" is the page object the code runs in; tag only gives the source position.
        InstanceFieldReference page = new InstanceFieldReference(parent, "this");
        page.setStartToken(tag.getStartToken());
        page.setType(CFPage.class);
        return page;
    }

    /**
     * A static field, created once, holding a new object of type: the object is made here, once
     * for the tree, and the node's value is that same object each time the page runs.
     */
    public static ExprNode staticObject(Node parent, Class type) {
        Object instance;
        try {
            // type needs an accessible no-argument constructor; if it has none, compiling fails
            // with a CompilerInternalException.
            instance = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CompilerInternalException(e);
        }
        // One instance serves every run of the page, so any state it keeps lasts from run to run.
        ASTliteral literal = new ASTliteral(instance, parent);
        literal.jjtSetParent(parent);
        literal.setParser(parent.parser);
        literal.setType(type);
        return literal;
    }
}
