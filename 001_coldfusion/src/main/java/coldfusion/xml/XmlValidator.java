package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Parses XML against a schema or DTD and reports whether it is valid or well formed. Without a
 * schema the document is checked against the DTD or schema it names. External entities other
 * than the DTD are read only when allowed.
 */
public class XmlValidator implements ErrorHandler, EntityResolver2 {

    private final String schema;
    private boolean allowXXE;
    private final Array errors = new Array();
    private final Array fatalErrors = new Array();
    private final Array warnings = new Array();

    XmlValidator(String schema, Map xmlParserOptions) {
        this.schema = schema;
        this.allowXXE = XmlProcessor.getAllowXXE(xmlParserOptions);
    }

    public static Map doValidation(String xml) {
        return doValidation(xml, null, null);
    }

    public static Map doValidation(String xml, String schema) {
        return doValidation(xml, schema, null);
    }

    /** A struct: status (valid or not) and the arrays errors, fatalErrors and warnings. */
    public static Map doValidation(String xml, String schema, Map xmlParserOptions) {
        XmlValidator v = new XmlValidator(schema, xmlParserOptions);
        try {
            v.build(xml, xmlParserOptions);
        } catch (SAXException e) {
            // a parse fatal error is recorded by the handler; a schema error is not
            if (v.fatalErrors.isEmpty()) {
                v.fatalErrors.add(e.getMessage());
            }
        } catch (IOException e) {
            v.fatalErrors.add(e.getMessage());
        }
        Struct result = new Struct();
        result.put("errors", v.errors);
        result.put("fatalErrors", v.fatalErrors);
        result.put("warnings", v.warnings);
        result.put("status", Boolean.valueOf(v.errors.isEmpty() && v.fatalErrors.isEmpty()));
        return result;
    }

    public static boolean isWellFormed(String xml) {
        return isWellFormed(xml, null);
    }

    public static boolean isWellFormed(String xml, Map xmlParserOptions) {
        try {
            DocumentBuilderFactory factory = XmlProcessor.getDocumentBuilderFactory();
            factory.setNamespaceAware(true);
            XmlProcessor.addParserPropertiesFromOptions(factory, null, xmlParserOptions);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            builder.parse(new InputSource(new StringReader(xml)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema) {
        return parse(xml, caseSensitive, schema, null);
    }

    /** Parses and validates; the first error found is thrown. */
    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema, Map xmlParserOptions) {
        XmlValidator v = new XmlValidator(schema, xmlParserOptions);
        Document doc;
        try {
            doc = v.build(xml, xmlParserOptions);
        } catch (SAXException e) {
            throw new XmlProcessException("Validating", e.getMessage());
        } catch (IOException e) {
            throw new XmlProcessException("Parsing", e.getMessage());
        }
        if (!v.errors.isEmpty()) {
            throw new XmlProcessException("Validating", (String) v.errors.get(0));
        }
        return new XmlNodeList(doc, caseSensitive);
    }

    private Document build(String xml, Map xmlParserOptions) throws SAXException, IOException {
        try {
            DocumentBuilderFactory factory = XmlProcessor.getDocumentBuilderFactory();
            factory.setNamespaceAware(true);
            if (StringUtils.isBlank(schema)) {
                factory.setValidating(true);
                factory.setAttribute("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
                factory.setAttribute("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
            } else {
                SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                factory.setSchema(sf.newSchema(XmlProcessor.getStreamSource(schema)));
            }
            XmlProcessor.addParserPropertiesFromOptions(factory, this, xmlParserOptions);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(this);
            builder.setEntityResolver(this);
            return builder.parse(XmlProcessor.getInputSource(xml));
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("Parser", e.getMessage());
        }
    }

    public String getSchema() {
        return schema;
    }

    public void setAllowXXE(boolean allowXXE) {
        this.allowXXE = allowXXE;
    }

    private static String message(SAXParseException e) {
        return "[Error] :" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage();
    }

    public void warning(SAXParseException e) {
        warnings.add(message(e));
    }

    public void error(SAXParseException e) {
        errors.add(message(e));
    }

    public void fatalError(SAXParseException e) throws SAXException {
        fatalErrors.add(message(e));
        throw e;
    }

    public InputSource getExternalSubset(String name, String baseURI) {
        return null;
    }

    /** The DTD is read; another external entity only when allowed, else it reads as empty. */
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
        if (allowXXE || "[dtd]".equals(name)) {
            return null;
        }
        return new InputSource(new StringReader(""));
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        return resolveEntity(null, publicId, null, systemId);
    }
}
