package coldfusion.compiler;

/** Walks a parse tree with a TreeTransformer. */
public class Treewalker {

    public static Node postorder(Node root, TreeTransformer transformer) {
        throw new UnsupportedOperationException("not written yet");
    }
}
