package coldfusion.compiler;

/** Walks a parse tree with a TreeTransformer. */
public class Treewalker {

    /**
     * Walks the tree under root: preTransform on each node before its children, transform after
     * them. A node that transform returns in place of another takes its place among the parent's
     * children, and the root's replacement is returned.
     *
     * A transformer may insert statements into the tree while it is walked (before the node that
     * needs them). When preTransform returns such a statement in place of the node visited, the
     * statement is walked and the node itself is reached next, at its new index. Statements
     * inserted while a child was walked are not walked again here.
     */
    public static Node postorder(Node root, TreeTransformer transformer) {
        Node n = transformer.preTransform(root);
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node child = n.children[i];
            if (child == null) {
                continue;
            }
            Node result = postorder(child, transformer);
            int at = indexOf(n, child, i);
            if (at < 0) {
                // the child was taken out of n while it was walked
                continue;
            }
            if (result != child && at > i && n.children[at - 1] == result) {
                // preTransform inserted result before the child: the child is still to be walked
                i = at - 1;
                continue;
            }
            if (result != child && result != null) {
                n.children[at] = result;
                result.jjtSetParent(n);
                result.siblingSequence = at;
            }
            i = at;
        }
        return transformer.transform(n);
    }

    /** The index of child among n's children, from index from on, or -1. */
    private static int indexOf(Node n, Node child, int from) {
        for (int k = from; k < n.jjtGetNumChildren(); k++) {
            if (n.children[k] == child) {
                return k;
            }
        }
        return -1;
    }
}
