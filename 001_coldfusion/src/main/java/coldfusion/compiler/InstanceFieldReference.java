package coldfusion.compiler;

/**
 * A reference to a field of the page object, such as a page variable (declared with
 * NeoTranslationContext.declarePageVariable); the field name "this" stands for the page object
 * itself.
 */
public class InstanceFieldReference extends ExprNode {

    private final String fieldName;

    public InstanceFieldReference(Node parent, String fieldName) {
        // Parent, parser and token span all come from parent, so errors point at the parent's
        // source text.
        super(0);
        this.fieldName = fieldName;
        jjtSetParent(parent);
        setParser(parent.parser);
        setStartToken(parent.getStartToken());
        setEndToken(parent.getEndToken());
    }

    public String getFieldName() {
        return fieldName;
    }
}
