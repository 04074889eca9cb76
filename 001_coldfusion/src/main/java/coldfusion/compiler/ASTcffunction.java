package coldfusion.compiler;

/**
 * A cffunction tag. The parser makes a cffunction tag into an ASTfunctionDefinition; this type is
 * the tag's handler-side form the analysis looks for around nested functions.
 */
public class ASTcffunction extends TagNode {

    /**
     * Unlike ASTcfargument, this constructor sets no tag name.
     */
    public ASTcffunction(int id) {
        super(id);
    }
}
