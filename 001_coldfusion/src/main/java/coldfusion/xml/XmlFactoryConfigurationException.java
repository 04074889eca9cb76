package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * The factory of an XML parser or transformer could not be made.
 */
public class XmlFactoryConfigurationException extends ExpressionException {

    public String component;

    public XmlFactoryConfigurationException(String component) {
        this.component = component;
        // For example, "Transformer" gives "No XML Transformer factory could be made."
        msg = "No XML " + component + " factory could be made.";
    }
}
