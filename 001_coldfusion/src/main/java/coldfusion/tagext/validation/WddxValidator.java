package coldfusion.tagext.validation;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks that a string is a WDDX packet.
 */
public class WddxValidator {

    private static final Set ELEMENTS = new HashSet(Arrays.asList(new String[] { "wddxPacket", "header", "comment",
            "data", "null", "boolean", "number", "dateTime", "string", "char", "binary", "array", "struct", "var",
            "recordset", "field" }));

    /**
     * Made on first use and kept. DocumentBuilder is not thread-safe, so one WddxValidator must
     * not be used by two threads at once.
     */
    private DocumentBuilder builder;

    /**
     * The packet must be well-formed XML whose root is a wddxPacket with a version, holding a
     * data element, and using only WDDX element names.
     */
    public void validate(String packet) {
        try {
            if (builder == null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Turning off external entities and DTD loading stops a packet from making the
                // parser read other files or URLs.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // A parser that does not know this feature throws here, and then every packet
                // fails through the catch below.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setXIncludeAware(false);
                builder = factory.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler());
            }
            Element root = builder.parse(new InputSource(new StringReader(packet))).getDocumentElement();
            // getElementsByTagName searches the whole tree, so exactly one data element may appear
            // at any depth. The version attribute is checked for presence only.
            if (!root.getTagName().equals("wddxPacket") || !root.hasAttribute("version")
                    || root.getElementsByTagName("data").getLength() != 1)
                throw new CFTypeValidationException();
            check(root);
        } catch (CFTypeValidationException e) {
            // Rethrown as is, so the catch below does not wrap it.
            throw e;
        } catch (Exception e) {
            CFTypeValidationException invalid = new CFTypeValidationException();
            // The parse or configuration error is kept as the cause.
            invalid.initCause(e);
            throw invalid;
        }
    }

    /**
     * Only element children are checked; text and comments pass. Recursion depth follows the
     * nesting depth of the packet.
     */
    private static void check(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (!ELEMENTS.contains(child.getNodeName()))
                    throw new CFTypeValidationException();
                check(child);
            }
        }
    }
}
