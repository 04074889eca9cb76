package coldfusion.compiler;

import java.util.Vector;

/**
 * A cftry tag or a script try statement. Child 0 is the try block (a BLOCK statement), then the
 * ASTcfcatch nodes (also in catchBlocks), then the finally block if any (also finallyStmt).
 */
public class ASTcftry extends Node {
    public int tryCatchUniqueSuffix;
    /**
     * catchBlocks repeats the catch children; keep both in step when a catch is added or removed.
     */
    public Vector catchBlocks = new Vector();
    public Node finallyStmt;
    /**
     * False until set, which means the cftry tag form.
     */
    private boolean script;

    public ASTcftry(int id) {
        super(id);
    }

    public boolean isCFScript() {
        return script;
    }

    public void setScript(boolean script) {
        this.script = script;
    }
}
