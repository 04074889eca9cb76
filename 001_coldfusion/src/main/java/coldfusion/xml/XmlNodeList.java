package coldfusion.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document or node as CFML sees it, with its case-sensitivity setting. It holds one node,
 * or the same-named children that a key selected (e.g. doc.a.b): keys read the first node
 * (xmlRoot, xmlName, xmlText, xmlAttributes, xmlChildren..., or the name of child elements) and a
 * number n selects the n-th node. It is no struct: as a string it is its XML text.
 */
public class XmlNodeList {

    public boolean isCaseSensitive;
    /**
     * Holds one node, or the same-named siblings a key selected. A given list is held as is, not
     * copied.
     */
    private List nodes;

    public XmlNodeList(Document doc, boolean caseSensitive) {
        this((Node) doc, caseSensitive);
    }

    public XmlNodeList(Node node, boolean caseSensitive) {
        this.nodes = Collections.singletonList(node);
        this.isCaseSensitive = caseSensitive;
    }

    XmlNodeList(List nodes, boolean caseSensitive) {
        this.nodes = nodes;
        this.isCaseSensitive = caseSensitive;
    }

    public Node getFirstNode() {
        return nodes.isEmpty() ? null : (Node) nodes.get(0);
    }

    public Node getNode(int index) {
        return (Node) nodes.get(index);
    }

    /** The number of nodes held. */
    public int size() {
        return nodes.size();
    }

    /**
     * True only when get gives non-null, so absent children and unknown xml properties are not
     * contained.
     */
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public Object get(Object key) {
        String k = String.valueOf(key);
        // Numbers count from 1, so doc.a[2] is the second a. A position past the end gives null,
        // not an error.
        int n = index(k);
        if (n > 0) {
            return n <= nodes.size() ? new XmlNodeList(getNode(n - 1), isCaseSensitive) : null;
        }
        Node node = getFirstNode();
        if (node == null) {
            return null;
        }
        // Keys starting with "xml" in any case are always read as properties and never looked up
        // as child names.
        if (k.regionMatches(true, 0, "xml", 0, 3)) {
            // Upper-cased in a fixed locale: in a Turkish locale "xmlname" would not become
            // "XMLNAME".
            return property(node, k.toUpperCase(Locale.ENGLISH));
        }
        List children = childElements(node, k);
        // All the same-named children are kept so that a later number can pick among them.
        return children.isEmpty() ? null : new XmlNodeList(children, isCaseSensitive);
    }

    private Object property(Node node, String p) {
        if (p.equals("XMLTYPE")) {
            return typeName(node);
        }
        if (node instanceof Document) {
            Document doc = (Document) node;
            if (p.equals("XMLROOT")) {
                return doc.getDocumentElement() == null ? null : new XmlNodeList(doc.getDocumentElement(), isCaseSensitive);
            }
            if (p.equals("XMLCOMMENT")) {
                // Reads the comments directly under the document, outside the root element.
                return text(doc, true);
            }
            if (p.equals("XMLDOCTYPE")) {
                return doc.getDoctype() == null ? null : new XmlNodeList(doc.getDoctype(), isCaseSensitive);
            }
        } else if (node instanceof Element) {
            Element e = (Element) node;
            if (p.equals("XMLNAME")) {
                return e.getNodeName();
            }
            if (p.equals("XMLNSPREFIX")) {
                // No prefix or namespace gives an empty string, not null.
                return e.getPrefix() == null ? "" : e.getPrefix();
            }
            if (p.equals("XMLNSURI")) {
                return e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
            }
            // xmlCdata reads the same as xmlText: all text and CDATA children joined.
            if (p.equals("XMLTEXT") || p.equals("XMLCDATA")) {
                return text(e, false);
            }
            if (p.equals("XMLCOMMENT")) {
                return text(e, true);
            }
            if (p.equals("XMLATTRIBUTES")) {
                return new XmlNodeMap(e, isCaseSensitive);
            }
            if (p.equals("XMLCHILDREN")) {
                return new XmlNodeArray(e, true, isCaseSensitive);
            }
            if (p.equals("XMLNODES")) {
                return new XmlNodeArray(e, false, isCaseSensitive);
            }
            if (p.equals("XMLPARENT")) {
                return e.getParentNode() == null ? null : new XmlNodeList(e.getParentNode(), isCaseSensitive);
            }
        } else {
            if (p.equals("XMLNAME")) {
                return node.getNodeName();
            }
            if (p.equals("XMLVALUE") || p.equals("XMLTEXT")) {
                return node.getNodeValue();
            }
        }
        // Unknown properties, and properties that do not apply to this kind of node, give null.
        return null;
    }

    public Object put(Object key, Object value) {
        Node node = getFirstNode();
        String k = String.valueOf(key);
        String p = k.toUpperCase(Locale.ENGLISH);
        if (node instanceof Document) {
            Document doc = (Document) node;
            // On a document, the key xmlRoot, the root's own name, or any key while there is no
            // root sets the root. The value must be an element.
            if (p.equals("XMLROOT") || doc.getDocumentElement() == null || sameName(doc.getDocumentElement().getNodeName(), k)) {
                Node root = XmlNodeArray.toNode(doc, value, true);
                if (doc.getDocumentElement() == null) {
                    doc.appendChild(root);
                } else {
                    doc.replaceChild(root, doc.getDocumentElement());
                }
                return null;
            }
        } else if (node instanceof Element) {
            Element e = (Element) node;
            Document doc = e.getOwnerDocument();
            if (p.equals("XMLTEXT") || p.equals("XMLCDATA")) {
                // The next sibling is taken first: once c is removed, c.getNextSibling() is null.
                for (Node c = e.getFirstChild(); c != null;) {
                    Node next = c.getNextSibling();
                    if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                        e.removeChild(c);
                    }
                    c = next;
                }
                String s = coldfusion.runtime.Cast._String(value);
                // All old text and CDATA are replaced by one node appended last, after any child
                // elements.
                e.appendChild(p.equals("XMLTEXT") ? (Node) doc.createTextNode(s) : doc.createCDATASection(s));
                return null;
            }
            // Only a Map value is taken here; any other value ends at the error below.
            if (p.equals("XMLATTRIBUTES") && value instanceof Map) {
                new XmlNodeMap(e, isCaseSensitive).putAll((Map) value);
                return null;
            }
            if (p.equals("XMLNAME")) {
                // The namespace URI is kept, and the new name may carry a prefix.
                doc.renameNode(e, e.getNamespaceURI(), coldfusion.runtime.Cast._String(value));
                return null;
            }
            if (p.equals("XMLCHILDREN") && value instanceof List) {
                XmlNodeArray children = new XmlNodeArray(e, true, isCaseSensitive);
                // Clearing removes child elements only; text and comments between them stay.
                children.clear();
                children.addAll((List) value);
                return null;
            }
            // A plain key replaces the first child of that name, qualified or local, and leaves
            // the others; when there is none, the child is appended.
            if (!p.startsWith("XML")) {
                Node child = XmlNodeArray.toNode(doc, value, true);
                List same = childElements(e, k);
                if (same.isEmpty()) {
                    e.appendChild(child);
                } else {
                    e.replaceChild(child, (Node) same.get(0));
                }
                return null;
            }
        }
        // Reached for other xml keys, for node kinds other than documents and elements, and for a
        // list with no nodes.
        throw new XmlUnsupportedArgumentException(k, "XmlElement");
    }

    public Object remove(Object key) {
        Node node = getFirstNode();
        // Removes every child of that name, not only the first. A numeric key names no element, so
        // it removes nothing.
        List children = node == null ? Collections.EMPTY_LIST : childElements(node, String.valueOf(key));
        for (int i = 0; i < children.size(); i++) {
            node.removeChild((Node) children.get(i));
        }
        return children.isEmpty() ? null : new XmlNodeList(children, isCaseSensitive);
    }

    /** The nodes as XML text, the document with its declaration. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            sb.append(toXml(getNode(i)));
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        // Compares the held node lists; the case setting plays no part.
        return o instanceof XmlNodeList && ((XmlNodeList) o).nodes.equals(nodes);
    }

    public int hashCode() {
        return nodes.hashCode();
    }

    static String toXml(Node node) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Only a document keeps its declaration; a node alone is written without one.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            // Attributes, text, CDATA and comments give their bare value, unescaped: text "a<b"
            // gives "a<b".
            if (node instanceof Attr || node instanceof CharacterData) {
                return node.getNodeValue();
            }
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            // Any failure, including transformer setup, becomes the "Serializing" error.
            throw new XmlProcessException("Serializing", e.getMessage());
        }
    }

    static String typeName(Node node) {
        String s = XmlProcessor.getXmlNodeType(new XmlNodeList(node, false));
        // "ELEMENT_NODE" gives "ELEMENT"; a name without the suffix is returned unchanged.
        return s.endsWith("_NODE") ? s.substring(0, s.length() - 5) : s;
    }

    private boolean sameName(String name, String key) {
        return isCaseSensitive ? name.equals(key) : name.equalsIgnoreCase(key);
    }

    /** The child elements of node named name (any case unless case-sensitive). */
    private List childElements(Node node, String name) {
        List found = new ArrayList();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            // Matches the qualified or the local name, so "b" also finds <x:b>. The local name is
            // null for nodes made without namespaces.
            if (c.getNodeType() == Node.ELEMENT_NODE && (sameName(c.getNodeName(), name) || c.getLocalName() != null && sameName(c.getLocalName(), name))) {
                found.add(c);
            }
        }
        return found;
    }

    /** The text (or the comments) directly under node, joined. */
    private static String text(Node node, boolean comments) {
        StringBuffer sb = new StringBuffer();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            // Only direct children count: <a>x<b>y</b>z</a> gives "xz".
            if (comments ? c instanceof Comment : (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)) {
                sb.append(c.getNodeValue());
            }
        }
        return sb.toString();
    }

    /** The position a numeric key names (e.g. 2 or 2.0; XML names never start with a digit), or 0. */
    private static int index(String k) {
        // The leading-digit test turns away "", "-1", " 2", "NaN" and "Infinity" before parsing.
        if (k.length() == 0 || !Character.isDigit(k.charAt(0))) {
            return 0;
        }
        try {
            double d = Double.parseDouble(k);
            // Only whole values below Integer.MAX_VALUE count: "2.0" gives 2, "1e3" gives 1000,
            // and "2.5" gives 0. "0" also gives 0, so get treats it as a name.
            return d == Math.rint(d) && d < Integer.MAX_VALUE ? (int) d : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
