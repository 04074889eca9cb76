package coldfusion.compiler;

/** A cfloop tag. */
public class ASTcfloop extends TagNode {

    public ASTcfloop(int id) {
        super(id);
    }
}
