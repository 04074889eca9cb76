package coldfusion.compiler;

/** A tag that is not one of the grammar's own (cfif, cfloop...). */
public class ASTcftag extends TagNode {

    public ASTcftag(int id) {
        super(id);
    }

    public void setEmpty() {
        throw new UnsupportedOperationException("not written yet");
    }
}
