package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * A structure function was called on an XML node.
 */
public class XmlUnsupportedFunctionException extends ExpressionException {

    public String functionName;

    public XmlUnsupportedFunctionException(String functionName) {
        this.functionName = functionName;
        msg = functionName + " cannot be used on an XML object.";
    }
}
