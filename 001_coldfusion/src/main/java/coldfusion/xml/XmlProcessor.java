/*
 * Wraps XML parsing, schema validation, XSLT transformation and XPath search behind static entry
 * points for the runtime. String arguments are resolved the same way throughout: an absolute URL
 * is opened, then a local file, then a file under the template base directory, and otherwise the
 * string itself is read as XML or XSL text. Parsers are configured by
 * addParserPropertiesFromOptions from a per-call option map layered over JVM system properties
 * that the static initializer reads once. XSLT 2.0 transforms and XPath searches share one lazily
 * built Saxon Processor, while XSLT 1.0 goes through a JAXP TransformerFactory. Factory lookup,
 * file checks and transforms run inside privileged blocks when a security manager is installed.
 */
package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class XmlProcessor
{
    /**
     * Names of the JVM system properties read once by the static initializer; changing them after
     * class load has no effect.
     */
    public static final String ALLOW_EXTERNAL_ENTITIES = "coldfusion.xml.allowExternalEntities";
    public static final String ENTITY_EXPANSION_LIMIT = "coldfusion.xml.entityExpansionLimit";

    /**
     * SAX feature and Xerces property URIs that addParserPropertiesFromOptions applies to
     * DocumentBuilderFactory and XMLReader instances.
     */
    public static final String EXTERNAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
    public static final String SECURITY_MANAGER_FEATURE = "http://apache.org/xml/properties/security-manager";
    /**
     * Process-wide default for external entity resolution, used whenever the option map gives no
     * ALLOWEXTERNALENTITIES value; it stays false unless the system property sets it.
     */
    public static boolean allowExternalEntities = false;

    /**
     * Upper-case keys looked up in the per-call parser option maps.
     */
    public static final String EXTERNAL_ENTITIES_KEY = "ALLOWEXTERNALENTITIES";
    public static final String ENTITY_EXPANSION_LIMIT_KEY = "ENTITYEXPANSIONLIMIT";

    /**
     * Shared Xerces security manager used by every parser whose options do not give their own
     * positive expansion limit; it is never modified after the initializer.
     */
    static final org.apache.xerces.util.SecurityManager xmlSecurityManager;
    private static Processor processor;
    /**
     * When true, doTransform takes the XSLT 1.0 path even if the caller asks for 2.0.
     */
    private static boolean overrideUseXSLT2 = false;

    static
    {
        // A true coldfusion.xml.usexslt1 property turns on the XSLT 1.0 override; a missing
        // property leaves it false.
        String property = System.getProperty("coldfusion.xml.usexslt1");
        if(property != null)
            overrideUseXSLT2 = Cast._boolean(property, false);
        property = System.getProperty(ALLOW_EXTERNAL_ENTITIES);
        if(property != null)
            allowExternalEntities = Cast._boolean(property, false);
        xmlSecurityManager = new org.apache.xerces.util.SecurityManager();
        // Integer.getInteger returns the manager's own default limit when the property is missing
        // or not a number. Only a positive value replaces it, so
        // -Dcoldfusion.xml.entityExpansionLimit=5000 sets 5000, while 0 or -1 keeps the Xerces
        // default.
        int temp = Integer.getInteger(ENTITY_EXPANSION_LIMIT, xmlSecurityManager.getEntityExpansionLimit());
        if(temp > 0)
            xmlSecurityManager.setEntityExpansionLimit(temp);
    }
    /**
     * Validates an XML document against the schema it references.
     *
     * @param  xmlStr XML document or path to the XML file to validate.
     * @return The validation result
     */
    public static Map SchemaValidate(String xmlStr)
    {
        return XmlValidator.doValidation(xmlStr);
    }

    /**
     * Validates an XML document against the given schema.
     *
     * @param obj       XML document or path to the XML file to validate.
     * @param XmlSchema Schema or path to the schema
     * @return The validation result
     */
    public static Map SchemaValidate(Object obj, String XmlSchema)
    {
        // Any object other than a String is validated through its toString text.
        Map retval;
        if (obj instanceof String)
        {
            retval = XmlValidator.doValidation((String)obj, XmlSchema);
        }
        else
        {
            retval = XmlValidator.doValidation(obj.toString(), XmlSchema);
        }

        return retval;
    }

    /**
     * Validates an XML document against the given schema.
     *
     * @param obj              XML document or path to the XML file to validate.
     * @param XmlSchema        Schema or path to the schema
     * @param xmlParserOptions Parser options such as external entity handling
     * @return The validation result
     */
    public static Map SchemaValidate(Object obj, String XmlSchema, Map xmlParserOptions)
    {
        Map retval;
        if (obj instanceof String)
        {
            retval = XmlValidator.doValidation((String)obj, XmlSchema, xmlParserOptions);
        }
        else
        {
            retval = XmlValidator.doValidation(obj.toString(), XmlSchema, xmlParserOptions);
        }

        return retval;
    }

    public static boolean IsXML(String str)
    {
        return XmlValidator.isWellFormed(str);
    }

    public static boolean IsXML(String str, Map xmlParserOptions)
    {
        return XmlValidator.isWellFormed(str, xmlParserOptions);
    }

    /**
     * Accepts only an XmlNodeList whose first node is non-null, and names that node's DOM type
     * constant, so a list holding an element gives "ELEMENT_NODE". Any other argument raises
     * XmlUnsupportedArgumentException.
     */
    public static String getXmlNodeType(Object obj)
    {
        if (obj instanceof XmlNodeList && ((XmlNodeList)obj).getFirstNode() != null)
        {
            Node node = ((XmlNodeList) obj).getFirstNode();
            short nodeType = node.getNodeType();
            String nodeTypeStr;
            switch (nodeType)
            {
                case Node.ATTRIBUTE_NODE:
                    nodeTypeStr = "ATTRIBUTE_NODE";
                    break;
                case Node.CDATA_SECTION_NODE:
                    nodeTypeStr = "CDATA_SECTION_NODE";
                    break;
                case Node.COMMENT_NODE:
                    nodeTypeStr = "COMMENT_NODE";
                    break;
                case Node.DOCUMENT_FRAGMENT_NODE:
                    nodeTypeStr = "DOCUMENT_FRAGMENT_NODE";
                    break;
                case Node.DOCUMENT_NODE:
                    nodeTypeStr = "DOCUMENT_NODE";
                    break;
                case Node.DOCUMENT_TYPE_NODE:
                    nodeTypeStr = "DOCUMENT_TYPE_NODE";
                    break;
                case Node.ELEMENT_NODE:
                    nodeTypeStr = "ELEMENT_NODE";
                    break;
                case Node.ENTITY_NODE:
                    nodeTypeStr = "ENTITY_NODE";
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    nodeTypeStr = "ENTITY_REFERENCE_NODE";
                    break;
                case Node.NOTATION_NODE:
                    nodeTypeStr = "NOTATION_NODE";
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    nodeTypeStr = "PROCESSING_INSTRUCTION_NODE";
                    break;
                case Node.TEXT_NODE:
                    nodeTypeStr = "TEXT_NODE";
                    break;
                // A type code outside the standard DOM constants gives "unknown" rather than an
                // error.
                default:
                    nodeTypeStr = "unknown";
                    break;
            }
            return nodeTypeStr;
        }
        else
        {
            throw new XmlUnsupportedArgumentException("XmlGetNodeType", "XmlDocument");
        }

    }

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive)
    {
        return parse(xmlStr, caseSensitive, (Map)null);
    }

    /**
     * Parses a string that is either a URL, a file path or literal XML into a namespace-aware,
     * non-validating DOM, applying the external entity and expansion limit settings from the
     * options. The document is wrapped in an XmlNodeList with the given case sensitivity.
     */
    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, Map xmlParserOptions)
    {
        Document doc = null;
        // Opening the source happens first, so an unreachable URL fails here with XmlIOException
        // before any parser is built.
        InputSource input = getInputSource(xmlStr);
        URL url = getSourceURL(xmlStr);
        if (url != null)
        {
            // A system ID lets relative references inside the document resolve against its
            // location; literal XML text gets no URL and no system ID.
            input.setSystemId(url.toString());
        }

        try
        {
            DocumentBuilderFactory factory = getDocumentBuilderFactory();
            factory.setValidating(false);
            factory.setNamespaceAware(true);

            // Do not load DTDs; parsers that do not know these attributes are tolerated.
            try
            {
                // Parsers that reject these attributes throw IllegalArgumentException, which is
                // swallowed here so parsing still proceeds with DTD loading left at the parser
                // default.
                factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
                factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
            }
            catch (IllegalArgumentException iae)
            {
                // ignored.
            }

            // This call sets the security-manager attribute outside the tolerant block above, so a
            // factory that rejects it fails the parse through the IllegalArgumentException handler
            // below.
            addParserPropertiesFromOptions(factory, null, xmlParserOptions);

            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(input);
        }
        catch (FactoryConfigurationError ex)
        {
            throw new XmlFactoryConfigurationException("Parser");
        }
        catch (ParserConfigurationException ex)
        {
            throw new XmlConfigurationException("Parser", ex.getMessage());
        }
        catch (SAXException ex)
        {
            throw new XmlProcessException("Parsing", ex.getMessage());
        }
        catch (IOException ex)
        {
            throw new XmlProcessException("Parsing", ex.getMessage());
        }
        catch (IllegalArgumentException iae)
        {
            // Rethrown as is rather than wrapped, unlike the other failures, which become
            // Xml*Exception types naming the stage.
            throw iae;
        }

        return new XmlNodeList(doc, caseSensitive);
    }

    /**
     * Under a security manager the factory lookup runs privileged so that loading the
     * implementation class is checked against this class's permissions, not the caller's.
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory()
    {
        if (System.getSecurityManager() == null)
        {
            return DocumentBuilderFactory.newInstance();
        }
        else
        {
            DocumentBuilderFactory dbf = (DocumentBuilderFactory) AccessController
                    .doPrivileged(new PrivilegedAction()
                    {
                        public Object run()
                        {
                            return DocumentBuilderFactory.newInstance();
                        }
                    });
            return dbf;
        }
    }

    /**
     * Applies external entity and security manager settings to a DocumentBuilderFactory or XMLReader.
     *
     * @param xmlParser        DocumentBuilderFactory or XMLReader
     * @param validator        possibly null
     * @param xmlParserOptions parser options, possibly null
     * @throws ParserConfigurationException
     * @throws SAXNotRecognizedException
     * @throws SAXNotSupportedException
     */
    static void addParserPropertiesFromOptions(Object xmlParser, XmlValidator validator, Map xmlParserOptions)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
    {

        boolean allowXXE = getAllowXXE(xmlParserOptions),
                allowXXESetOnValidator = false;

        if (validator != null)
        {
            allowXXESetOnValidator = true;
            if (StringUtils.isBlank(validator.getSchema()))
            { // no schema given: pass the setting to the validator
                validator.setAllowXXE(allowXXE);
            }
        }

        org.apache.xerces.util.SecurityManager manager = getXMLSecurityManager(xmlParserOptions);

        if (xmlParser instanceof DocumentBuilderFactory)
        {
            DocumentBuilderFactory factory = (DocumentBuilderFactory) xmlParser;
            if (!allowXXESetOnValidator)
            {
                // Both general and parameter entities follow the same flag, so a document cannot
                // pull in external content through either kind when it is false.
                factory.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
                factory.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
            }

            factory.setAttribute(SECURITY_MANAGER_FEATURE, manager);
        }
        else if (xmlParser instanceof XMLReader)
        {
            XMLReader parser = (XMLReader) xmlParser;
            if (!allowXXESetOnValidator)
            {
                parser.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
                parser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
            }
            parser.setProperty(SECURITY_MANAGER_FEATURE, manager);
        }
    }

    /**
     * helper to get allowXXE option if present.
     *
     * @param xmlParserOptions
     * @return
     */
    static boolean getAllowXXE(Map xmlParserOptions)
    {
        if (xmlParserOptions != null)
        {
            Object value = xmlParserOptions.get(EXTERNAL_ENTITIES_KEY);
            if (value != null)
            {
                return Cast._boolean(value, allowExternalEntities);
            }
        }
        return allowExternalEntities;
    }

    /**
     * help to get SecurityManager to control XML processing.
     *
     * @param xmlParserOptions null or map possibly containing an entity expansion limit.
     * @return default or custom security manager.
     */
    static org.apache.xerces.util.SecurityManager getXMLSecurityManager(Map xmlParserOptions)
    {
        org.apache.xerces.util.SecurityManager manager = xmlSecurityManager;
        if (xmlParserOptions != null)
        {
            Object value = xmlParserOptions.get(ENTITY_EXPANSION_LIMIT_KEY);
            if (value != null)
            {
                try
                {
                    int limit = Cast._int(value);
                    if (limit > 0)
                    {
                        manager = new org.apache.xerces.util.SecurityManager();
                        manager.setEntityExpansionLimit(limit);
                    }
                }
                catch (Exception ignore)
                {
                }
            }
        }
        return manager;
    }

    /**
     * Returns a URL for an absolute URL string, an existing regular file, or an existing path
     * under the template base directory, and null otherwise. A string of literal XML such as
     * "<a/>" is not a valid URL and matches no file, so it yields null.
     */
    private static URL getSourceURL(String xmlreference)
    {
        try
        {
            // A well-formed URL is returned without checking that it can be opened.
            URL url = new URL(xmlreference);
            return url;
        }
        catch (MalformedURLException me)
        {
            try
            {
                if (fileExist(xmlreference))
                {
                    return new File(xmlreference).toURL();
                }
                else
                {
                    String relPath = XmlPathUtil.getTemplatePathBaseDir();
                    if (relPath != null && relPath.length() > 0)
                    {
                        // Relative names are joined to the template base directory with the
                        // platform separator, for example base "/site" and "data/a.xml" giving
                        // "/site/data/a.xml".
                        relPath += File.separatorChar + xmlreference;
                        File f = new File(relPath);
                        if (f.exists())
                        {
                            return f.toURL();
                        }
                    }
                    return null;
                }
            }
            catch (MalformedURLException mle)
            {
                return null;
            }
        }
    }

    /**
     * Tries the same sources in the same order as getSourceURL and returns an open stream that the
     * caller must close, or null when the string names no URL or file. A null result means callers
     * treat the string as inline text.
     */
    public static InputStream getXMLInputStream(String xmlreference)
    {

        InputStream stream = null;

        //try URL first

        try
        {
            URL url = new URL(xmlreference);
            URLConnection connection = url.openConnection();
            // Once the string parses as a URL, a failure to open it is reported as XmlIOException
            // instead of falling back to treating the string as text.
            stream = connection.getInputStream();
        }
        catch (MalformedURLException me)
        {
            //not a valid URL, ignore
        }
        catch (IOException ie)
        {
            throw new XmlIOException(ie);
        }

        //try local file system

        if (stream == null)
        {

            try
            {
                if (fileExist(xmlreference))
                {
                    stream = new FileInputStream(xmlreference);
                }
                else
                {
                    String relPath = XmlPathUtil.getTemplatePathBaseDir();
                    if (relPath != null && relPath.length() > 0)
                    {
                        relPath += File.separatorChar + xmlreference;
                        if (fileExist(relPath))
                        {
                            stream = new FileInputStream(relPath);
                        }
                    }
                }
            }
            catch (FileNotFoundException fe)
            {
                //not a file name, ignore
            }
        }

        return stream;

    }

    /**
     * Builds a SAX InputSource from the resolved stream, or from the string itself as literal XML
     * text when nothing could be opened.
     */
    public static InputSource getInputSource(String xmlreference)
    {

        InputStream stream = getXMLInputStream(xmlreference);
        InputSource input = null;

        if (stream != null)
        {
            input = new InputSource(stream);
        }
        else
        {
            input = new InputSource(new StringReader(xmlreference));
        }

        return input;

    }

    /**
     * Same resolution as getInputSource but producing a JAXP StreamSource for the XSLT compilers.
     */
    public static StreamSource getStreamSource(String xmlreference)
    {


        InputStream stream = getXMLInputStream(xmlreference);

        if (stream != null)
        {
            return new StreamSource(stream);
        }
        else
        {
            return new StreamSource(new StringReader(xmlreference));
        }
    }


    /**
     * The existence check runs privileged under a security manager so that file read permission is
     * checked against this class.
     */
    private static boolean fileExist(final String path)
    {
        if (System.getSecurityManager() == null)
        {
            return _fileExist(path);
        }
        else
        {
            Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    return _fileExist(path);
                }
            });
            return result.booleanValue();
        }
    }

    /**
     * Uses isFile, so a directory is reported as missing; any Throwable, such as a
     * SecurityException, also counts as missing rather than propagating.
     */
    private static boolean _fileExist(String path)
    {
        boolean exists;
        try
        {
            File file = new File(path);
            exists = file.isFile();
        }
        catch (Throwable t)
        {
            exists = false;
        }

        return exists;
    }

    /**
     * Schema-aware parsing is delegated entirely to XmlValidator.
     */
    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, String Schema)
    {
        return XmlValidator.parse(xmlStr, caseSensitive, Schema);
    }

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, String Schema, Map xmlParserOptions)
    {
        return XmlValidator.parse(xmlStr, caseSensitive, Schema, xmlParserOptions);
    }

    /**
     * Unlike xslStr, the xmlStr argument is always read as literal XML text and never as a path or
     * URL.
     */
    public static String transform(String xmlStr, String xslStr, Map params, boolean useXSLT2)
    {
        StringReader xmlReader = new StringReader(xmlStr);
        Source xmlSource = new StreamSource(xmlReader);

        return transform(xmlSource, xslStr, params, useXSLT2);
    }

    public static String transform(Node xmlNode, String xslStr, Map params, boolean useXSLT2)
    {
        return transform(new DOMSource(xmlNode), xslStr, params, useXSLT2);
    }

    /**
     * The whole transform runs in a privileged block, so stylesheet loading, includes and
     * document() reads are checked against this class's permissions rather than the calling
     * code's.
     */
    private static String transform(final Source xmlSource, final String xslStr, final Map params, final boolean useXSLT2)
    {
        return (String) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return doTransform(xmlSource, xslStr, params, useXSLT2);
            }
        });
    }

    /**
     * Chooses Saxon XSLT 2.0 or the JAXP 1.0 path and returns the serialized output as a string.
     * Any Exception from either path, including an IllegalArgumentException rethrown by the 1.0
     * path, is rethrown as XmlProcessException with the localized message.
     */
    private static String doTransform(Source xmlSource, String xslStr, Map params, boolean useXSLT2)
    {
        StringWriter resultWriter = new StringWriter();

        try
        {
            // Use xslt 2.0 when a property is true and override property is false
            if (useXSLT2 && !overrideUseXSLT2)
            {
                XsltCompiler comp = getProcessor().newXsltCompiler();
                // Create a URIResolver and set it on the XsltCompiler
                String basePath = null;
                File xslSource = new File(xslStr);
                // Only a stylesheet given as an existing file gets a base directory; for example
                // "/app/xsl/main.xsl" gives "/app/xsl", while inline stylesheet text leaves
                // basePath null.
                if (xslSource.isFile())
                {
                    basePath = xslSource.getAbsoluteFile().getParentFile().getAbsolutePath();
                }
                URIResolver uriResolver = new XMLURIResolver(basePath);
                // The same resolver serves compile-time includes and imports and, set again on the
                // transformer, runtime document() lookups.
                comp.setURIResolver(uriResolver);

                XsltExecutable expr = comp.compile(getStreamSource(xslStr));

                Serializer serializer = getProcessor().newSerializer(resultWriter);

                XsltTransformer transformer = expr.load();
                // The source document is built into a Saxon tree before the transform, because the
                // transformer needs an XdmNode as its initial context.
                XdmNode convertedSource = getProcessor().newDocumentBuilder().build(xmlSource);
                transformer.setInitialContextNode(convertedSource);
                transformer.setDestination(serializer);
                transformer.setURIResolver(uriResolver);
                // recover silently from recoverable errors
                transformer.getUnderlyingController().setRecoveryPolicy(0);
                if (params != null)
                {
                    // Parameters are bound after load and before transform, which is the window in
                    // which the transformer accepts them.
                    ParamUtil.setXsltParams(transformer, params);
                }


                transformer.transform();

            }
            else
            {
                // Use xslt 1.0 when a property is false
                return doXSLTT1ransform(resultWriter, xmlSource, xslStr, params);
            }
        }
        catch (Exception e)
        {
            throw new XmlProcessException("Transforming", e.getLocalizedMessage());
        }

        return resultWriter.toString();
    }

    /**
     * Builds a new TransformerFactory on every call, compiles the stylesheet from a resolved
     * stream or inline text, binds parameters and writes the result into resultWriter.
     */
    private static String doXSLTT1ransform(StringWriter resultWriter, Source xmlSource, String xslStr, Map params)
    {
        TransformerFactory tFactory = null;
        Transformer transformer = null;
        try
        {
            try
            {
                tFactory = TransformerFactory.newInstance();
            }
            catch (TransformerFactoryConfigurationError tfe)
            {
                throw new XmlConfigurationException("TransformerFactory", tfe.getMessage());
            }

            Source xslSource = null;
            InputStream stream = getXMLInputStream(xslStr);
            if (stream != null)
            {
                xslSource = new StreamSource(stream);
                // The resolver receives the same stream or reader that feeds the stylesheet,
                // together with the original reference string.
                tFactory.setURIResolver(new XmlTransformResolver(stream, xslStr));
            }
            else
            {
                Reader reader = new StringReader(xslStr);
                xslSource = new StreamSource(reader);
                tFactory.setURIResolver(new XmlTransformResolver(reader, xslStr));
            }

            transformer = tFactory.newTransformer(xslSource);

            if (params != null)
            {
                Iterator itr = params.keySet().iterator();
                while (itr.hasNext())
                {
                    // Each key is converted with toString and its value is fetched with that
                    // string, then passed to the transformer unchanged.
                    String key = itr.next().toString();
                    transformer.setParameter(key, params.get(key));
                }
            }

            Result result = new StreamResult(resultWriter);
            transformer.transform(xmlSource, result);
        }
        catch (TransformerFactoryConfigurationError ex)
        {
            throw new XmlFactoryConfigurationException("Transformer");
        }
        catch (TransformerConfigurationException ex)
        {
            throw new XmlConfigurationException("Transformer", ex.getMessage());
        }
        catch (TransformerException ex)
        {
            throw new XmlProcessException("Transforming", ex.getMessage());
        }
        catch (IllegalArgumentException iae)
        {
            throw iae;
        }

        return resultWriter.toString();
    }

    /**
     * Creates the shared Processor on first use with double-checked locking; passing false
     * requests an unlicensed configuration. Every XSLT 2.0 transform and XPath search reuses this
     * instance.
     */
    private static Processor getProcessor()
    {
        if (processor == null)
        {
            // Lazily create the shared Processor once.
            synchronized (XmlProcessor.class)
            {
                if (processor == null)
                {
                    processor = new Processor(false);
                }
            }
        }

        return processor;
    }


    /**
     * Maps the XPath result onto runtime values: no result gives "", an empty sequence gives an
     * empty Array, several items give an Array of one XmlNodeList per item that wraps a DOM node,
     * and a single node gives a one-element Array. A single atomic value becomes a Boolean, a
     * Double or a String, and any other atomic type leaves the result null.
     */
    public static Object search(XmlNodeList xmlList, String xPath, Map params)
    {
        Object result = null;
        try
        {
            XdmValue xpathReturnObj = doSearch(xmlList, xPath, params);
            if (xpathReturnObj == null)
            {
                // No value: return an empty string
                return "";
            }
            else if (xpathReturnObj instanceof XdmEmptySequence)
            {
                // Expression does not select any node,
                // build and push any empty array. So CF returns array of length = 0
                result = new coldfusion.runtime.Array();
            }
            else if (xpathReturnObj.size() > 1)
            {
                // Return Array Collection of Nodes
                Iterator<XdmItem> itr = xpathReturnObj.iterator();
                // Non-node items and nodes that do not wrap a DOM node are skipped, so a sequence
                // of atomic values such as the result of //@id/string() gives an empty Array.
                coldfusion.runtime.Array nodeArray = new Array();
                XmlNodeList nodeList = null;
                while (itr.hasNext())
                {
                    XdmItem item = (XdmItem) itr.next();
                    if (item instanceof XdmNode)
                    {
                        Node node = getNode((XdmNode) item);
                        if (node != null)
                        {
                            nodeList = new XmlNodeList((Node) getNode((XdmNode) item), xmlList.isCaseSensitive);
                            coldfusion.runtime.Array.ArrayAppend(nodeArray, nodeList);
                        }
                    }
                }

                result = nodeArray;
            }
            else
            {
                // Different types of atomic values
                XdmItem item = (XdmItem) xpathReturnObj.itemAt(0);
                if (item.isAtomicValue())
                {
                    if (item.getUnderlyingValue() instanceof BooleanValue)
                    {
                        result = ((BooleanValue) item.getUnderlyingValue()).getBooleanValue();
                    }
                    else if (item.getUnderlyingValue() instanceof NumericValue)
                    {
                        // Numbers go through their string form, so count(//a) evaluating to 3
                        // becomes the Double 3.0.
                        result = new Double(((NumericValue) item.getUnderlyingValue()).getStringValue());
                    }
                    else if (item.getUnderlyingValue() instanceof StringValue)
                    {
                        result = item.getUnderlyingValue().getStringValue();
                    }
                }
                else if (item instanceof XdmNode)
                {

                    // Return array of node
                    coldfusion.runtime.Array nodeArray = new Array();
                    XmlNodeList nList = new XmlNodeList(getNode((XdmNode) item), xmlList.isCaseSensitive);
                    coldfusion.runtime.Array.ArrayAppend(nodeArray, nList);
                    result = nodeArray;
                }
                else
                {
                    // A single item that is neither atomic nor a node raises XmlSearchException,
                    // which this method's handler does not catch.
                    throw new XmlSearchException(xPath);
                }
            }

            return result;
        }
        catch (net.sf.saxon.s9api.SaxonApiUncheckedException te)
        {
            // Only Saxon unchecked exceptions are converted here; the XmlSearchException raised by
            // doSearch passes through unchanged.
            throw new XmlProcessException("Searching", te.getMessage());
        }

    }

    /**
     * Evaluates an xpath expression against the single node of the list.
     *
     * @param xmlList XmlNodeList instance
     * @param xPath   xpath expression
     * @param params  xpath parameters, possibly null
     * @return XdmValue result of the evaluation
     * @throws XmlSearchException
     */
    private static XdmValue doSearch(XmlNodeList xmlList, String xPath, Map params)
            throws XmlSearchException
    {

        try
        {
            // A search needs exactly one context node, so a list of zero or several nodes is
            // rejected before anything is compiled.
            if (xmlList.size() != 1)
            {
                throw new XmlSearchException(xPath);
            }

            XPathCompiler xpath = getProcessor().newXPathCompiler();
            if (params != null)
            {
                // Variables must be declared on the compiler before compile, or a $name reference
                // in the expression fails to compile; their values are bound later on the
                // selector.
                ParamUtil.declareVariables(xpath, params);
            }

            // Prefixes are resolved against the namespaces in scope at the root node.
            StaticContext staticContext = xpath.getUnderlyingStaticContext();
            final Node rootNode = xmlList.getNode(0);

            if (staticContext instanceof XPathStaticContext)
            {
                ((XPathStaticContext) staticContext).setNamespaceResolver(new NamespaceResolver()
                    {
                        // Only the root node's own prefix is listed, but lookups go to the DOM's
                        // lookupNamespaceURI, so any prefix declared in scope at the root node
                        // resolves.
                        public Iterator<String> iteratePrefixes()
                        {
                            ArrayList<String> prefixes = new ArrayList<String>();
                            prefixes.add(rootNode.getPrefix() == null ? "" : rootNode.getPrefix());
                            return prefixes.iterator();
                        }

                        public java.lang.String getURIForPrefix(java.lang.String prefix, boolean useDefault)
                        {
                            return rootNode.lookupNamespaceURI(prefix);
                        }

                    }
                );
            }


            XPathExecutable executableXpath = xpath.compile(xPath);
            DOMSource domSource = new DOMSource(rootNode);
            net.sf.saxon.s9api.DocumentBuilder dBuilder = getProcessor().newDocumentBuilder();
            // The DOM node is wrapped rather than copied into a Saxon tree, so the result nodes
            // can map back to DOM nodes through getNode.
            XdmNode wrappedNode = dBuilder.wrap(domSource);
            XPathSelector selector = executableXpath.load();

            if (params != null)
            {
                ParamUtil.setXpathParams(selector, params);
            }

            selector.setContextItem(wrappedNode);
            // Evaluation is serialized per owning document.
            synchronized (getDocument(rootNode))
            {
                // The lock is the owning Document, so concurrent searches over one DOM run one at
                // a time while searches over different documents proceed in parallel.
                XdmValue value = selector.evaluate();
                return value;
            }

        }
        catch (Exception e)
        {
            // Every failure, including the single-node check above, is rethrown as a new
            // XmlSearchException built from the caught message, so its xpath field then holds that
            // message.
            throw new XmlSearchException(e.getMessage());
        }
    }

    /**
     * Returns the owner document of the node, or the node itself if it has none.
     *
     * @param node
     * @return
     */
    private static Node getDocument(Node node)
    {
        // A Document node has no owner document, so searching from the document itself locks on
        // that same object.
        Node doc = node.getOwnerDocument();
        if (doc != null)
        {
            return doc;
        }
        return node;
    }

    /**
     * return org.w3c.dom.Node if XdmNode contains it; otherwise null.
     *
     * @param xdmNode
     * @return
     */
    private static Node getNode(XdmNode xdmNode)
    {
        // Nodes that Saxon created itself instead of wrapping from the DOM give null.
        if (xdmNode.getExternalNode() instanceof Node)
        {
            return (Node) xdmNode.getExternalNode();
        }
        return null;
    }

    /**
     * Carries the expression or message in a public field; it is built with the superclass's
     * no-argument constructor.
     */
    public static class XmlSearchException extends ExpressionException
    {
        public XmlSearchException(String xpath)
        {
            this.xpath = xpath;
        }

        public String xpath;

    }


    /**
     * Resolves stylesheet includes and document() references against a directory of the main
     * stylesheet file when one is known.
     */
    public static class XMLURIResolver implements URIResolver
    {
        private String basePath = "";

        public XMLURIResolver(String basePath)
        {
            // The constructor value replaces the empty default and may be null, in which case
            // resolution skips the base-directory step.
            this.basePath = basePath;
        }

        /**
         * Tries href against a non-blank base URL, or else against basePath, then href alone, and
         * finally returns href itself as literal text. For example, base "file:/app/xsl/main.xsl"
         * with href "common.xsl" resolves to "file:/app/xsl/common.xsl".
         */
        public Source resolve(String href, String base) throws TransformerException
        {
            InputStream stream = null;
            if (base != null && !base.trim().equals(""))
            {
                //if base is passed
                // try to resolve the stream with href relative to base
                try
                {
                    // A base that is not a valid URL skips this step and falls through to
                    // resolving href on its own.
                    stream = getXMLInputStream(new URL(new URL(base), href).toString());
                }
                catch (MalformedURLException me)
                {
                    // not resolvable against base, fall through to href
                }

            }
            // if base is passed as blank and base path was provided on the calling transformer function.
            else if (basePath != null)
            {
                //try resolving the stream with base path + href
                stream = getXMLInputStream(basePath + File.separator + href);

            }

            // If the path cannot be resolved locally, try resolving with href.
            // This could be a request for a resource on http
            // this function returns the stream, if it can be resolved.

            if (stream == null)
            {
                stream = getXMLInputStream(href);
                if (stream == null)
                {   // Could not resolve, we shall try with Strings
                    // When nothing could be opened, href is returned as literal stylesheet text
                    // rather than raising an error.
                    return new StreamSource(new StringReader(href));
                }
            }

            return new StreamSource(stream);
        }

    }
}
