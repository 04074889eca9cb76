package coldfusion.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML document or node as CFML sees it, with its case-sensitivity setting.
 */
public class XmlNodeList {

    public boolean isCaseSensitive;
    private Node node;

    public XmlNodeList(Document doc, boolean caseSensitive) {
        this.node = doc;
        this.isCaseSensitive = caseSensitive;
    }

    public XmlNodeList(Node node, boolean caseSensitive) {
        this.node = node;
        this.isCaseSensitive = caseSensitive;
    }

    public Node getFirstNode() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Node getNode(int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int size() {
        throw new UnsupportedOperationException("not written yet");
    }
}
