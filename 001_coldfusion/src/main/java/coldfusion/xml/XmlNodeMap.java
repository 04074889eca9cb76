package coldfusion.xml;

/**
 * The children or attributes of an XML node seen as a structure.
 */
public class XmlNodeMap {
}
