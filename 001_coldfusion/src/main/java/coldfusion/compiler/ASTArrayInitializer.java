package coldfusion.compiler;

/** An implicit array initializer: [value, ...]. Its children are the element expressions. */
public class ASTArrayInitializer extends ArrayStructInitializer {

    /**
     * The id selects the node kind; the elements come as children.
     */
    public ASTArrayInitializer(int id) {
        super(id);
    }
}
