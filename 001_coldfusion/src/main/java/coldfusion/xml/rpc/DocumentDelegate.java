package coldfusion.xml.rpc;

import org.w3c.dom.Document;

/**
 * An XML document received from a web service.
 */
public interface DocumentDelegate {

    Document getDocument();
}
