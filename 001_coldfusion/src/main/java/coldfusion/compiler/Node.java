package coldfusion.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the parse tree. This is JJTree's Node, kept as an abstract class: it holds the tree
 * links, the tokens the node spans, the parser that made it and its named attributes.
 * <p>
 * What a node holds where: the children are the body of a statement, tag or function, or the
 * operands of an operator; the parts of a statement or reference (LVAL, RVAL, EXPR, PREDICATE,
 * TEST, STEM...) are named attributes, whose nodes have this node as parent but are not children;
 * a tag's attributes are its attrList (not a child); the expressions in a literal are in its
 * tokens. A walk over the whole tree visits the children, the named attributes, attrList and the
 * nodes in literal tokens.
 */
public abstract class Node {
    public int id;
    public Node parent;
    public Node[] children;
    public CFMLParserBase parser;

    /** The index of this node among its parent's children. */
    public int siblingSequence;

    /** The number of statements the semantic analysis inserted into this node. */
    public int insertedNodeCount;

    protected Token startToken;
    protected Token endToken;
    private Map namedAttributes;

    public Node(int id) {
        this.id = id;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
        n.siblingSequence = i;
    }

    /** Inserts n before the child at index i; the children from i on move one place up. */
    public void jjtInsertChild(Node n, int i) {
        int count = jjtGetNumChildren();
        Node[] c = new Node[count + 1];
        if (count > 0) {
            System.arraycopy(children, 0, c, 0, i);
            System.arraycopy(children, i, c, i + 1, count - i);
        }
        c[i] = n;
        children = c;
        for (int k = i; k < children.length; k++) {
            children[k].siblingSequence = k;
        }
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return (children == null) ? 0 : children.length;
    }

    public void setParser(CFMLParserBase parser) {
        this.parser = parser;
    }

    public Token getStartToken() {
        return startToken;
    }

    public void setStartToken(Token t) {
        startToken = t;
    }

    public Token getEndToken() {
        return endToken;
    }

    public void setEndToken(Token t) {
        endToken = t;
    }

    public Node getNamedAttribute(String name) {
        return (namedAttributes == null) ? null : (Node) namedAttributes.get(name);
    }

    public void setNamedAttribute(String name, Node value) {
        if (namedAttributes == null) {
            namedAttributes = new LinkedHashMap();
        }
        namedAttributes.put(name, value);
    }

    /** The named attributes in the order they were set (name to Node, a value may be null). */
    public Map getNamedAttributes() {
        return (namedAttributes == null) ? new LinkedHashMap() : namedAttributes;
    }

    /** The function definition this node lies in, or null outside functions. */
    public ASTfunctionDefinition getFunctionDef() {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof ASTfunctionDefinition) {
                return (ASTfunctionDefinition) n;
            }
        }
        return null;
    }

    /** The enclosing cfclient block, whose script is translated for the client, or null. */
    public Node getClientScriptParent() {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof ASTcftag && CFMLParserBase.CFCLIENT_TAG.equalsIgnoreCase(((ASTcftag) n).getTagName())) {
                return n;
            }
        }
        return null;
    }

    /** The translation context of the parser that made this node or the nearest ancestor. */
    public NeoTranslationContext getTranslationContext() {
        for (Node n = this; n != null; n = n.parent) {
            if (n.parser != null) {
                return n.parser.translationContext;
            }
        }
        return null;
    }
}
