package coldfusion.compiler;

/**
 * A cfimport tag or script import: a tag library (attributes taglib, prefix) or, in script, a
 * path attribute ("a.b.*"). It stays on the page as an empty tag.
 */
public class ASTcfimport extends TagNode {

    public ASTcfimport(int id) {
        super(id);
    }

    /** The prefix with its colon, e.g. "my:", or null without a constant prefix. */
    public String getNamespace() {
        ASTtagAttribute prefix = null;
        // No break: with several prefix attributes the last one counts.
        for (int i = 0; attrList != null && i < attrList.jjtGetNumChildren(); i++) {
            ASTtagAttribute a = (ASTtagAttribute) attrList.jjtGetChild(i);
            if ("prefix".equalsIgnoreCase(a.getName())) {
                prefix = a;
            }
        }
        // A prefix given by an expression has no constant value and yields null too.
        if (prefix == null || prefix.getConstantValue() == null) {
            return null;
        }
        // e.g. prefix="my" gives "my:".
        return prefix.getConstantValue().image + ":";
    }
}
