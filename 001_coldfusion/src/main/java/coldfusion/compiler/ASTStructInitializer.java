package coldfusion.compiler;

/** An implicit struct initializer: {key: value, ...}. */
public class ASTStructInitializer extends ArrayStructInitializer {

    public ASTStructInitializer(int id) {
        super(id);
    }
}
