package coldfusion.compiler;

/**
 * A pass over the parse tree: preTransform sees each node before its children, transform after
 * them; each returns the node that takes the visited node's place.
 */
public interface TreeTransformer {
    /**
     * The node returned takes the visited node's place in the walk, and its children are walked
     * next.
     */
    Node preTransform(Node n);

    /**
     * A null result leaves a child where it was; for the root, null is returned.
     */
    Node transform(Node n);
}
