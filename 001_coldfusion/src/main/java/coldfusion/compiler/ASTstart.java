package coldfusion.compiler;

import java.util.Map;

/** The root of a page's parse tree. */
public class ASTstart extends Node {
    /** Nodes factored out of the tree, by key. */
    public Map factoredNodes;

    public ASTstart(int id) {
        super(id);
    }

    public boolean isComponent() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initAttr() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void factorNodes(Map factored) {
        throw new UnsupportedOperationException("not written yet");
    }
}
