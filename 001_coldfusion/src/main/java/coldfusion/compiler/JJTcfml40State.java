package coldfusion.compiler;

import java.util.Vector;

/**
 * JJTree's node stack, with popNode(boolean) and peekNode(int) that the parser base uses.
 */
public class JJTcfml40State {
    private Vector nodes;
    private Vector marks;

    private int sp;        // number of nodes on stack
    private int mk;        // current mark
    private boolean node_created;

    public JJTcfml40State() {
        nodes = new Vector();
        marks = new Vector();
        sp = 0;
        mk = 0;
    }

    /* Determines whether the current node was actually closed and pushed. */
    public boolean nodeCreated() {
        return node_created;
    }

    /* Call this to reinitialize the node stack. */
    public void reset() {
        nodes.removeAllElements();
        marks.removeAllElements();
        sp = 0;
        mk = 0;
    }

    /* Returns the root node of the AST. */
    public Node rootNode() {
        // The first node pushed; this throws on an empty stack.
        return (Node) nodes.elementAt(0);
    }

    /* Pushes a node on to the stack. */
    public void pushNode(Node n) {
        nodes.addElement(n);
        ++sp;
    }

    /* Returns the node on the top of the stack, and removes it from the stack. */
    public Node popNode() {
        // Popping below the mark leaves the current node scope, so the enclosing scope's mark
        // comes back.
        if (--sp < mk) {
            mk = ((Integer) marks.remove(marks.size() - 1)).intValue();
        }
        return (Node) nodes.remove(nodes.size() - 1);
    }

    /**
     * Pops the top node; scriptAllowed tells whether a cfscript statement may be taken off
     * the stack here. Where it may not (an operand is expected), a statement on top is a
     * compiler fault.
     */
    public Node popNode(boolean scriptAllowed) {
        // The stack must not be empty; peekNode throws otherwise.
        if (!scriptAllowed && peekNode() instanceof ASTcfscriptStatement) {
            throw new CompilerInternalException(peekNode());
        }
        return popNode();
    }

    /* Returns the node currently on the top of the stack. */
    public Node peekNode() {
        return (Node) nodes.elementAt(nodes.size() - 1);
    }

    /**
     * Returns the node indexFromTop places below the top of the stack (0 is the top). Past the
     * bottom it throws ArrayIndexOutOfBoundsException.
     */
    public Node peekNode(int indexFromTop) {
        return (Node) nodes.elementAt(nodes.size() - 1 - indexFromTop);
    }

    /* Returns the number of children on the stack in the current node scope. */
    public int nodeArity() {
        return sp - mk;
    }

    public void clearNodeScope(Node n) {
        while (sp > mk) {
            popNode();
        }
        // Every node pushed in this scope is dropped, and then the outer mark is restored.
        mk = ((Integer) marks.remove(marks.size() - 1)).intValue();
    }

    public void openNodeScope(Node n) {
        // The outer mark is saved; nodes pushed from now on are n's children.
        marks.addElement(Integer.valueOf(mk));
        mk = sp;
        n.jjtOpen();
    }

    /* A definite node is constructed from a specified number of children. That number of nodes
       are popped from the stack and made the children of the definite node. Then the definite
       node is pushed on to the stack. */
    public void closeNodeScope(Node n, int num) {
        // The mark is restored before popping, so popNode never restores it a second time.
        mk = ((Integer) marks.remove(marks.size() - 1)).intValue();
        while (num-- > 0) {
            Node c = popNode();
            c.jjtSetParent(n);
            // Children pop last-first, and index num puts them back in source order: with 3
            // children the top node goes to index 2.
            n.jjtAddChild(c, num);
        }
        n.jjtClose();
        pushNode(n);
        node_created = true;
    }

    /* A conditional node is constructed if its condition is true. All the nodes that have been
       pushed since the node was opened are made children of the conditional node, which is then
       pushed on to the stack. If the condition is false the node is not constructed and they are
       left on the stack. */
    public void closeNodeScope(Node n, boolean condition) {
        if (condition) {
            int a = nodeArity();
            // The arity is taken before the mark is restored, since it depends on mk.
            mk = ((Integer) marks.remove(marks.size() - 1)).intValue();
            while (a-- > 0) {
                Node c = popNode();
                c.jjtSetParent(n);
                n.jjtAddChild(c, a);
            }
            n.jjtClose();
            pushNode(n);
            node_created = true;
        } else {
            // The scope's nodes stay on the stack for the enclosing node.
            mk = ((Integer) marks.remove(marks.size() - 1)).intValue();
            node_created = false;
        }
    }
}
