package coldfusion.compiler;

/**
 * An implicit struct initializer: {key: value, key = value, ...}. Its children are one colon
 * operator (id OP_COLON) per entry, whose children are the key (a String ASTliteral, also for an
 * unquoted name) and the value expression.
 */
public class ASTStructInitializer extends ArrayStructInitializer {

    /**
     * Each entry is one colon operator child holding its key and value.
     */
    public ASTStructInitializer(int id) {
        super(id);
    }
}
