package com.adobe.coldfusion.launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class parses jetty.xml into a DOM tree and iterates over it to search for the port setting of the connector, i.e. a
 * <code>New</code> element whose class ends with <code>connector</code> and its <code>Set</code> child named <code>port</code>.
 * The text content of 'port' can be replaced by user's port choice through methods provided by this class. Finally, the DOM tree
 * is serialized back to the same file.
 */
public class JettyConfXmlHandler
{
    private Document doc;
    private File jettyFile;
    private static JettyConfXmlHandler instance = null;

    /**
     * Parses the file at once, so a missing or unparsable file fails construction with a
     * JettyXMLException and no half-built handler escapes.
     */
    private JettyConfXmlHandler(File jettyFile) {
        this.jettyFile = jettyFile;
        loadXMLinDOM();
    }

    /**
     * Always builds a new handler and re-reads the file; the static field only holds the last one
     * created and is never returned as a cached copy.
     */
    public static JettyConfXmlHandler getInstance(File jettyFile) {
        return instance = new JettyConfXmlHandler(jettyFile);
    }

    public void saveConfigurations() {
        serializeXml();
    }

    /**
     * The new value is written into the DOM first and then the whole tree is written back, so a
     * port that cannot be located throws before the file is touched.
     */
    public void updatePort(String port) {
        setNewPortValue(port);
        serializeXml();
    }

    /**
     * This method is responsible for reading the XML file into a DOM Tree
     */
    private void loadXMLinDOM() {

        try {
            // Creating the document builder
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Stops the parser from resolving external entities named in jetty.xml while it loads
            // the file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder doc_builder = dbf.newDocumentBuilder();
            // Parsing the XML file
            if (jettyFile != null && jettyFile.exists()) {
                doc = doc_builder.parse(jettyFile);
            } else {
                throw new JettyXMLException(new FileNotFoundException());
            }

        } catch (ParserConfigurationException pce) {
            throw new JettyXMLException(pce);
        } catch (SAXException sae) {
            throw new JettyXMLException(sae);
        } catch (IOException ioe) {
            throw new JettyXMLException(ioe);
        }
    }

    /**
     * Iterates over the DOM Tree and returns the node that contains the port value
     * 
     * @return Node that contains the port value
     */
    private Node getPortValueNode() {
        // Get all elements of the document
        NodeList nodeLst = doc.getElementsByTagName("*");
        // Walks every element in document order, so the first connector found wins when the file
        // declares more than one.
        for (int iCount = 0; iCount < nodeLst.getLength(); iCount++) {
            Element elem = (Element) nodeLst.item(iCount);
            if (elem != null && elem.getNodeName().equalsIgnoreCase("New")) {
                String className = elem.getAttribute("class");
                // Matches by suffix with case ignored, so a class ending in "Connector" or
                // "SslConnector" qualifies.
                if (className != null && className.toLowerCase().endsWith("connector")) {
                    // Searches all descendants, not only direct children, so a nested Set named
                    // port under the connector also matches.
                    NodeList setElements = elem.getElementsByTagName("Set");
                    if (setElements != null) {
                        int setElementsLen = setElements.getLength();
                        for (int n = 0; n < setElementsLen; n++) {
                            Element setElem = (Element) setElements.item(n);
                            if (setElem != null && setElem.getAttribute("name").equalsIgnoreCase("port")) {
                                // Returns the first child that is not blank text, which is the text
                                // node for a literal port; if the Set holds an element instead, its
                                // default attribute (a property's) or else that element is returned,
                                // and its text is what gets read or replaced.
                                Node child = setElem.getFirstChild();
                                while (child != null && child.getNodeType() == Node.TEXT_NODE
                                        && child.getTextContent().trim().length() == 0 && child.getNextSibling() != null) {
                                    child = child.getNextSibling();
                                }
                                if (child instanceof Element && ((Element) child).hasAttribute("default")) {
                                    return ((Element) child).getAttributeNode("default");
                                }
                                return child;
                            }
                        }
                    }
                }
            }
        }
        // Null here makes getPortValue and updatePort throw rather than report a default.
        return null;
    }

    private String getConnectorClassString() {
        NodeList nodeLst = doc.getElementsByTagName("*");
        for (int iCount = 0; iCount < nodeLst.getLength(); iCount++) {
            Element elem = (Element) nodeLst.item(iCount);
            if (elem != null && elem.getNodeName().equalsIgnoreCase("New")) {
                String className = elem.getAttribute("class");
                if (className != null && className.toLowerCase().endsWith("connector")) {
                    // Returned lower-cased so getProtocol can test for "ssl" whatever case the
                    // file uses.
                    return className.toLowerCase();
                }
            }
        }
        return null;
    }

    public String getPortValue() {
        Node portValNode = getPortValueNode();
        if (portValNode != null) {
            return portValNode.getTextContent();
        } else {
            // A missing port setting is reported as a wrapped NullPointerException instead of
            // returning null.
            throw new JettyXMLException(new NullPointerException());
        }
    }

    public String getProtocol() {
        String protocol = "http";
        String connectorString = getConnectorClassString();
        // The protocol is guessed from the connector class name only; any connector whose name
        // contains "ssl" counts as https.
        if (connectorString != null && connectorString.contains("ssl")) {
            protocol = "https";
        }
        return protocol;
    }

    /**
     * Changes the text content of the DOM object corresponding to the node returned through getPortValueNode.
     * 
     * @param newPortVal
     *            New value for the port
     */
    private void setNewPortValue(String newPortVal) {
        Node oldPortValNode = getPortValueNode();
        if (oldPortValNode != null) {
            // setTextContent replaces every child of this node with one text node holding the new
            // value.
            oldPortValNode.setTextContent(newPortVal);
        } else {
            throw new JettyXMLException(new NullPointerException());
        }
    }

    private void serializeXml() {
        if (System.getSecurityManager() == null) {
            _serializeXml();
        } else {
            // The caller must itself be allowed to write the file; the write then runs with this
            // class's own privileges, which cover what the transformer reads besides the file.
            System.getSecurityManager().checkWrite(jettyFile.getPath());
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    _serializeXml();
                    return null;
                }
            });
        }
    }

    /**
     * Serializes the DOM Tree and writes back to the same file, keeping the DocType's system id if there is one
     */
    private void _serializeXml() {

        try {
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = tranFactory.newTransformer();
            Source src = new DOMSource(doc);
            if (jettyFile != null && jettyFile.exists()) {
                // Opening the stream truncates the file, so an error during transform can leave
                // jetty.xml partly written.
                FileOutputStream out = new FileOutputStream(jettyFile);
                try {
                    Result dest = new StreamResult(out);
                    if (doc != null && doc.getDoctype() != null) {
                        // Without this the transformer drops the DOCTYPE and Jetty would read a
                        // file with no document type declaration.
                        aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
                    }
                    aTransformer.transform(src, dest);
                } finally {
                    out.close();
                }
            } else {
                throw new JettyXMLException(new FileNotFoundException());
            }
        } catch (TransformerConfigurationException tce) {
            throw new JettyXMLException(tce);
        } catch (FileNotFoundException fne) {
            throw new JettyXMLException(fne);
        } catch (TransformerException te) {
            throw new JettyXMLException(te);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class JettyXMLException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public JettyXMLException()
        {
            super();
        }

        public JettyXMLException(Throwable t)
        {
            super(t);
        }

    }
}
