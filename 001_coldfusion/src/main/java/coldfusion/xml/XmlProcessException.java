package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * Parsing, transforming or searching XML failed.
 */
public class XmlProcessException extends ExpressionException {

    public String operation;
    public String message;

    public XmlProcessException(String operation, String message) {
        this.operation = operation;
        this.message = message;
        msg = "An error occurred while " + operation.toLowerCase() + " the XML: " + message;
    }
}
