// Stands in for org.apache.jasper.xmlparser.ParserUtils of Tomcat's Jasper: no version on Maven Central
// has both ParserUtils(boolean) and TreeNode.removeNode, so this holds just the members the project calls.
package org.apache.jasper.xmlparser;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.jasper.JasperException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses an XML document with the JDK's DOM parser and turns it into a tree of TreeNode. */
public class ParserUtils {

    private final boolean validating;

    public ParserUtils(boolean validating) {
        this.validating = validating;
    }

    /** Parses the document and returns its root element as a TreeNode; uri names it in errors. */
    public TreeNode parseXMLDocument(String uri, InputSource is) throws JasperException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validating);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new JasperException("Cannot parse " + uri + ": " + e.getMessage(), e);
        }
        return convert(null, document.getDocumentElement());
    }

    /** Makes a TreeNode under parent for an element: its attributes, trimmed text and child elements. */
    protected TreeNode convert(TreeNode parent, Node node) {
        TreeNode treeNode = new TreeNode(node.getNodeName(), parent);
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                treeNode.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                convert(treeNode, child);
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = child.getNodeValue().trim();
                if (text.length() > 0) {
                    treeNode.setBody(text);
                }
            }
        }
        return treeNode;
    }
}
