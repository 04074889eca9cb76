package coldfusion.compiler;

import java.util.Vector;

/**
 * A literal: its text pieces (strings, and nodes for the expressions between hash marks).
 */
public class ASTliteral extends ExprNode {
    public Vector tokens = new Vector();

    public ASTliteral(int id) {
        super(id);
    }

    public ASTliteral(Object value) {
        super(cfml40TreeConstants.JJTLITERAL);
        throw new UnsupportedOperationException("not written yet");
    }

    /** A literal of value, placed at the position of near. */
    public ASTliteral(Object value, Node near) {
        super(cfml40TreeConstants.JJTLITERAL);
        throw new UnsupportedOperationException("not written yet");
    }
}
