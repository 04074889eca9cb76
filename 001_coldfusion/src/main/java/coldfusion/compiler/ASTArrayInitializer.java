package coldfusion.compiler;

/** An implicit array initializer: [value, ...]. */
public class ASTArrayInitializer extends ArrayStructInitializer {

    public ASTArrayInitializer(int id) {
        super(id);
    }
}
