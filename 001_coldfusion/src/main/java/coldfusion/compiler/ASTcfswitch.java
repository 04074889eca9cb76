package coldfusion.compiler;

/**
 * A cfswitch tag or a script switch statement: the switched value is the named attribute
 * EXPRESSION; the children are its ASTcfcase nodes in order.
 */
public class ASTcfswitch extends Node {
    /** True for the tag, false for the script statement. */
    public boolean isCFSWITCH;

    /**
     * isCFSWITCH starts false, the script form; the tag form sets it.
     */
    public ASTcfswitch(int id) {
        super(id);
    }
}
