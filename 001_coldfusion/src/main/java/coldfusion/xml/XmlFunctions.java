package coldfusion.xml;

/**
 * The CFML functions that build and inspect XML documents.
 */
public class XmlFunctions {

    public static XmlNodeList XmlDocumentNew(boolean caseSensitive) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static XmlNodeList XmlElementNew(XmlNodeList doc, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static XmlNodeList XmlElementNew(XmlNodeList doc, String namespaceURI, String qualifiedName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getNthChildIndex(XmlNodeList parent, String childName, int n) {
        throw new UnsupportedOperationException("not written yet");
    }
}
