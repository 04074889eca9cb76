package coldfusion.compiler;

/**
 * A case of a switch (cfcase, cfdefaultcase, case v:, default:). Its value is the named attribute
 * VALUE (for cfcase a list, split at DELIMITERS, default ","); the children are its statements.
 * In script a case without break goes on into the next.
 */
public class ASTcfcase extends Node {
    /** True for cfdefaultcase and default:. */
    public boolean isDefault;

    /**
     * isDefault starts false; a default case is marked after construction.
     */
    public ASTcfcase(int id) {
        super(id);
    }
}
