package coldfusion.compiler;

/** A case of a switch. */
public class ASTcfcase extends Node {

    public ASTcfcase(int id) {
        super(id);
    }
}
