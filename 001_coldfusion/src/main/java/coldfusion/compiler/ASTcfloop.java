package coldfusion.compiler;

/**
 * A cfloop tag: its attributes (from/to/step/index, condition, list, array, collection/item,
 * query...) in attrList and its body as children.
 */
public class ASTcfloop extends TagNode {

    /**
     * The loop kind is not stored; it follows from the attributes.
     */
    public ASTcfloop(int id) {
        super(id);
    }
}
