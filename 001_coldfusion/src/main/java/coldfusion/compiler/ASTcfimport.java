package coldfusion.compiler;

/** A cfimport tag or script import: a tag library under a prefix. */
public class ASTcfimport extends TagNode {

    public ASTcfimport(int id) {
        super(id);
    }

    /** The prefix with its colon, e.g. "my:". */
    public String getNamespace() {
        throw new UnsupportedOperationException("not written yet");
    }
}
