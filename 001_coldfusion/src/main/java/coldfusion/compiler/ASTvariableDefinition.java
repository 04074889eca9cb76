package coldfusion.compiler;

/**
 * A "var" declaration in a function. Its children are the assignment statement (LVAL the
 * declared name, RVAL its value or null), with hoisted index statements beside it.
 */
public class ASTvariableDefinition extends Node {

    public ASTvariableDefinition(int id) {
        super(id);
    }

    /** Registers the declared names as locals of the enclosing function. */
    public void register() {
        ASTfunctionDefinition f = getFunctionDef();
        // Outside a function nothing is registered.
        if (f == null) {
            return;
        }
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            Node c = jjtGetChild(i);
            // A child is either the assignment, whose LVAL is the declared name, or the reference
            // itself; a dotted or bracketed LVAL is not registered.
            Node lval = c instanceof ASTcfscriptStatement ? c.getNamedAttribute("LVAL") : c;
            if (lval instanceof ASTsimpleVariableReference) {
                f.registerLocal(((ASTsimpleVariableReference) lval).getName());
            }
        }
    }

    /** True if a tag of this name encloses this node. */
    public boolean hasAncestor(String tagName) {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof TagNode && tagName.equalsIgnoreCase(((TagNode) n).getTagName())) {
                return true;
            }
            // Any enclosing catch counts as cfcatch, including a script catch block, which is not
            // a TagNode.
            if (n instanceof ASTcfcatch && "CFCATCH".equalsIgnoreCase(tagName)) {
                return true;
            }
        }
        return false;
    }

    /** A local variable declared twice, or with the name of the catch variable. */
    public static class CannotRedefineException extends ParseException {
        public String varName;

        public CannotRedefineException(String varName) {
            this.varName = varName;
        }
    }
}
