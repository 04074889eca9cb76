package coldfusion.compiler;

/** A reference to a field of the page object, such as a page variable. */
public class InstanceFieldReference extends ExprNode {

    public InstanceFieldReference(Node parent, String fieldName) {
        super(0);
        throw new UnsupportedOperationException("not written yet");
    }
}
