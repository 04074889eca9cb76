package coldfusion.compiler;

/** A cffunction tag. */
public class ASTcffunction extends TagNode {

    public ASTcffunction(int id) {
        super(id);
    }
}
