package coldfusion.compiler;

/**
 * A tag attribute (or a named argument): its name and either a constant or an expression as
 * value. The value node is the only child: for a constant, a String ASTliteral of its text.
 */
public class ASTtagAttribute extends Node {
    private Token name;
    private Token constantValue;

    public ASTtagAttribute(int id) {
        super(id);
    }

    public String getName() {
        // setName must have been called first.
        return name.image;
    }

    public Token getNameToken() {
        return name;
    }

    public void setName(Token name) {
        this.name = name;
    }

    /** The constant value's token, or null when the value is an expression. */
    public Token getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(Token value) {
        constantValue = value;
        // The constant also becomes a String literal child, so getValueNode works the same for
        // constants and expressions.
        ASTliteral lit = new ASTliteral(JJTLITERAL_ID);
        lit.setParser(parser);
        lit.setStartToken(value);
        lit.setEndToken(value);
        lit.setType(String.class);
        // A token without text gives an empty piece.
        lit.tokens.add(value.image == null ? "" : value.image);
        setValue(lit);
    }

    public void setRuntimeValue(ExprNode value) {
        // Clearing constantValue marks the value as an expression.
        constantValue = null;
        setValue(value);
    }

    private void setValue(ExprNode value) {
        // Dropping children first keeps the value as the only child, child 0.
        children = null;
        jjtAddChild(value, 0);
        value.jjtSetParent(this);
    }

    public Node getValueNode() {
        return jjtGetNumChildren() == 0 ? null : jjtGetChild(0);
    }

    private static final int JJTLITERAL_ID = cfml40TreeConstants.JJTLITERAL;
}
