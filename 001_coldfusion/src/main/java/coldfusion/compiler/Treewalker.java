package coldfusion.compiler;

import java.util.ArrayList;
import java.util.Map;

/** Walks a parse tree with a TreeTransformer. */
public class Treewalker {

    /**
     * Walks the tree under root: preTransform on each node before its children, transform after
     * them. A node that transform returns in place of another takes its place among the parent's
     * children, and the root's replacement is returned.
     *
     * Besides the children, the walk reaches the parts a node keeps outside them: the attribute
     * list of a tag, a function or a component page, and the named attributes of a node (a
     * statement's LVAL, RVAL, PREDICATE...). A part that transform replaces is replaced in place.
     *
     * A transformer may insert statements into the tree while it is walked (before the node that
     * needs them). When preTransform returns such a statement in place of the node visited, the
     * statement is walked and the node itself is reached next, at its new index. Statements
     * inserted while a child was walked are not walked again here.
     */
    public static Node postorder(Node root, TreeTransformer transformer) {
        // Everything below walks n, the node preTransform returned, not root.
        Node n = transformer.preTransform(root);
        ASTexprlist attrList = attrListOf(n);
        if (attrList != null) {
            postorder(attrList, transformer);
        }
        Map parts = n.getNamedAttributes();
        // Copied first: a transformer may set named attributes while a part is walked, and
        // iterating the live map could then fail.
        for (Object o : new ArrayList(parts.entrySet())) {
            Map.Entry part = (Map.Entry) o;
            Node value = (Node) part.getValue();
            // A part that is also a child is left to the children loop, so it is walked once.
            if (value != null && indexOf(n, value, 0) < 0) {
                Node result = postorder(value, transformer);
                // Written back only while the part still holds the old value, since the walk may
                // already have set it.
                if (result != value && parts.get(part.getKey()) == value) {
                    n.setNamedAttribute((String) part.getKey(), result);
                }
            }
        }
        // The count is read on each pass because walking a child may insert or remove children.
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node child = n.children[i];
            if (child == null) {
                continue;
            }
            Node result = postorder(child, transformer);
            // Searched from i on, because inserts before the child shift it right; for example,
            // one insert moves it from 2 to 3.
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
            // A null result from transform keeps the child.
            if (result != child && result != null) {
                n.children[at] = result;
                result.jjtSetParent(n);
                result.siblingSequence = at;
            }
            // The walk resumes after the child's current index, skipping statements inserted
            // before it.
            i = at;
        }
        return transformer.transform(n);
    }

    private static ASTexprlist attrListOf(Node n) {
        if (n instanceof TagNode) {
            return ((TagNode) n).attrList;
        } else if (n instanceof ASTfunctionDefinition) {
            return ((ASTfunctionDefinition) n).attrList;
        } else if (n instanceof ASTstart) {
            return ((ASTstart) n).attrList;
        }
        return null;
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
