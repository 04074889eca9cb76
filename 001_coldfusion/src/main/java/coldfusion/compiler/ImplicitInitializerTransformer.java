package coldfusion.compiler;

/** Splits implicit array and struct initializers out of the statements that use them. */
public class ImplicitInitializerTransformer {

    /** True if the assignment's right side is an initializer that must be split out. */
    public static boolean isInitNodeReqd(ASTcfscriptStatement statement) {
        // Only the statement type and the kind of its RVAL are checked.
        return statement.getStatementType() == 3
            && statement.getNamedAttribute("RVAL") instanceof ArrayStructInitializer;
    }

    /**
     * Prepares an assignment whose right side is an initializer: the initializer is now the
     * whole value of its own assignment, so it is no longer to be split out.
     */
    public static Node pretransformInitializer(ASTcfscriptStatement statement) {
        // A statement with no initializer as RVAL is returned unchanged.
        Node rval = statement.getNamedAttribute("RVAL");
        if (rval instanceof ArrayStructInitializer) {
            ((ArrayStructInitializer) rval).setSynthetic(false);
        }
        // The same statement comes back; only the initializer's synthetic flag has changed.
        return statement;
    }
}
