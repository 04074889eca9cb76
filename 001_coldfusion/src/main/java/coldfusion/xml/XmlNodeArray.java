package coldfusion.xml;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The children of an XML node seen as an array: its child elements (xmlChildren) or all its
 * child nodes (xmlNodes). Setting, adding and removing items changes the document.
 */
public class XmlNodeArray extends AbstractList {

    private final Node parent;
    private final boolean elementsOnly;
    private final boolean caseSensitive;

    public XmlNodeArray(Node parent, boolean elementsOnly, boolean caseSensitive) {
        this.parent = parent;
        this.elementsOnly = elementsOnly;
        this.caseSensitive = caseSensitive;
    }

    /**
     * The list is rebuilt from the DOM on every call, so it always matches the current children;
     * each get and size walks all of them.
     */
    private List children() {
        List list = new ArrayList();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (!elementsOnly || nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add(nl.item(i));
            }
        }
        return list;
    }

    public Object get(int index) {
        return new XmlNodeList((Node) children().get(index), caseSensitive);
    }

    public int size() {
        return children().size();
    }

    public Object set(int index, Object value) {
        List children = children();
        // Setting at the index equal to size appends rather than throwing. Past that, get throws
        // IndexOutOfBoundsException.
        if (index == children.size()) {
            add(value);
            return null;
        }
        Node old = (Node) children.get(index);
        parent.replaceChild(toNode(document(), value, elementsOnly), old);
        return new XmlNodeList(old, caseSensitive);
    }

    public void add(int index, Object value) {
        List children = children();
        Node node = toNode(document(), value, elementsOnly);
        if (index == children.size()) {
            parent.appendChild(node);
        } else {
            // In xmlChildren the index counts elements only, so the node lands just before the
            // index-th element, after any text in front of it.
            parent.insertBefore(node, (Node) children.get(index));
        }
    }

    public Object remove(int index) {
        Node old = (Node) children().get(index);
        parent.removeChild(old);
        return new XmlNodeList(old, caseSensitive);
    }

    private Document document() {
        return parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    }

    /**
     * The node of a CFML XML value, brought into doc. A document gives its root element; where
     * text nodes are allowed a string gives a text node.
     */
    static Node toNode(Document doc, Object value, boolean elementsOnly) {
        Node node = null;
        if (value instanceof XmlNodeList) {
            node = ((XmlNodeList) value).getFirstNode();
        } else if (value instanceof Node) {
            node = (Node) value;
        } else if (value instanceof String && !elementsOnly) {
            return doc.createTextNode((String) value);
        }
        // A document cannot be a child, so its root element is used instead.
        if (node instanceof Document) {
            node = ((Document) node).getDocumentElement();
        }
        if (node == null || (elementsOnly && node.getNodeType() != Node.ELEMENT_NODE)) {
            throw new XmlUnsupportedArgumentException("xmlChildren", "XmlElement");
        }
        // DOM refuses a node from another document, so such a node is deep-copied into doc and the
        // original stays where it was. A node already in doc is moved, not copied.
        if (node.getOwnerDocument() != doc) {
            node = doc.importNode(node, true);
        }
        return node;
    }
}
