package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * A function was given an argument of a type it does not take.
 */
public class XmlUnsupportedArgumentException extends ExpressionException {

    public String functionName;
    public String supportedTypes;

    public XmlUnsupportedArgumentException(String functionName, String supportedTypes) {
        this.functionName = functionName;
        this.supportedTypes = supportedTypes;
        msg = functionName + " takes only an argument of the types " + supportedTypes + ".";
    }
}
