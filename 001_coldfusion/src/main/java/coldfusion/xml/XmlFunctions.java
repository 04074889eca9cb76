package coldfusion.xml;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The CFML functions that build and inspect XML documents.
 */
public class XmlFunctions {

    public static XmlNodeList XmlDocumentNew(boolean caseSensitive) {
        try {
            Document doc = XmlProcessor.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
            return new XmlNodeList(doc, caseSensitive);
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("Parser", e.getMessage());
        }
    }

    public static XmlNodeList XmlElementNew(XmlNodeList doc, String name) {
        // The element is made by the document that owns doc's node, so it can be inserted there.
        // It keeps doc's case setting.
        return new XmlNodeList(document(doc).createElement(name), doc.isCaseSensitive);
    }

    public static XmlNodeList XmlElementNew(XmlNodeList doc, String namespaceURI, String qualifiedName) {
        return new XmlNodeList(document(doc).createElementNS(namespaceURI, qualifiedName), doc.isCaseSensitive);
    }

    /**
     * The position (from 1) among the child elements of parent of its n-th child element named
     * childName, or -1 when there is no such child.
     */
    public static int getNthChildIndex(XmlNodeList parent, String childName, int n) {
        // Positions count child elements only; text and comments are skipped.
        NodeList children = parent.getFirstNode().getChildNodes();
        int position = 0;
        int seen = 0;
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            position++;
            boolean same = parent.isCaseSensitive ? c.getNodeName().equals(childName) : c.getNodeName().equalsIgnoreCase(childName);
            // seen grows only on a match, so an n of 0 or less gives -1. For children
            // <a/><b/><a/>, "a" with n 2 gives 3.
            if (same && ++seen == n) {
                return position;
            }
        }
        return -1;
    }

    private static Document document(XmlNodeList doc) {
        Node node = doc.getFirstNode();
        if (node instanceof Document) {
            return (Document) node;
        }
        if (node == null) {
            // Reached when doc holds no nodes.
            throw new XmlUnsupportedArgumentException("XmlElemNew", "XmlDocument");
        }
        return node.getOwnerDocument();
    }
}
