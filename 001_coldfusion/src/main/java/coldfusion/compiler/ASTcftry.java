package coldfusion.compiler;

import java.util.Vector;

/** A cftry tag or a script try statement. */
public class ASTcftry extends Node {
    public int tryCatchUniqueSuffix;
    public Vector catchBlocks = new Vector();
    public Node finallyStmt;

    public ASTcftry(int id) {
        super(id);
    }

    public boolean isCFScript() {
        throw new UnsupportedOperationException("not written yet");
    }
}
