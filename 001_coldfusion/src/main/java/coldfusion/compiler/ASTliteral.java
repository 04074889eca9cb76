package coldfusion.compiler;

import java.util.Vector;

/**
 * A literal: its text pieces (strings, and nodes for the expressions between hash marks). A
 * number (type Double) or boolean (type Boolean) has its token's text as its one piece; a string
 * (type String) is the concatenation of its pieces. Page text is a String literal standing as a
 * page item, whose pieces are written out.
 */
public class ASTliteral extends ExprNode {
    public Vector tokens = new Vector();

    public ASTliteral(int id) {
        super(id);
    }

    public ASTliteral(Object value) {
        super(cfml40TreeConstants.JJTLITERAL);
        tokens.add(value);
        // A null value is typed String; ASTtoolkit uses it for an omitted argument.
        setType(value == null ? String.class : value.getClass());
    }

    /** A literal of value, placed at the position of near. */
    public ASTliteral(Object value, Node near) {
        this(value);
        setParser(near.parser);
        // The literal takes near's tokens, so it reports near's source position.
        setStartToken(near.getStartToken());
        setEndToken(near.getEndToken());
    }
}
