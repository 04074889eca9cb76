package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * An XML parser or transformer could not be configured.
 */
public class XmlConfigurationException extends ExpressionException {

    public String component;
    public String message;

    public XmlConfigurationException(String component, String message) {
        this.component = component;
        this.message = message;
        // The component names the part: "Parser" gives "The XML Parser could not be configured: "
        // followed by the message.
        msg = "The XML " + component + " could not be configured: " + message;
    }
}
