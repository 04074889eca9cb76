package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

import java.io.IOException;

/**
 * An XML or style sheet file could not be read.
 */
public class XmlIOException extends ExpressionException {

    public XmlIOException(IOException cause) {
        super(cause);
        // The cause is kept with the message, so its stack trace survives.
        msg = "The XML could not be read: " + cause.getMessage();
    }
}
