package coldfusion.xml;

/**
 * The same-named children of an XML node seen as an array.
 */
public class XmlNodeArray {
}
