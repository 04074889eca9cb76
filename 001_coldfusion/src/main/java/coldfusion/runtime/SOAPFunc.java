package coldfusion.runtime;

import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.ServiceProxy;


import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP functions of CFML: the request and response of a web service call and their headers.
 * On the calling side they work on a ServiceProxy's last call; on the serving side on the SOAP
 * request that Axis is handling in this thread (MessageContext.getCurrentContext()).
 */
public class SOAPFunc {

    /** A serving-side function called outside a SOAP request, or a proxy not yet called. */
    public static class SOAPMessageException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public SOAPMessageException(String message) {
            this.msg = message;
        }
    }

    public static boolean isSOAPRequest() {
        return MessageContext.getCurrentContext() != null;
    }

    public static XmlNodeList getSOAPRequest(ServiceProxy webservice) {
        // A null webservice means the serving side, the SOAP request Axis is handling now.
        // Otherwise it is the proxy's last call.
        return parse(webservice == null ? served().getRequestMessage() : called(webservice).getMessageContext().getRequestMessage());
    }

    public static XmlNodeList getSOAPResponse(ServiceProxy webservice) {
        return parse(called(webservice).getResponseMessage());
    }

    public static Object getSOAPRequestHeader(String namespace, String name, boolean asXML) {
        return header(served().getRequestMessage(), namespace, name, asXML);
    }

    public static Object getSOAPResponseHeader(ServiceProxy webservice, String namespace, String name, boolean asXML) {
        return header(called(webservice).getResponseMessage(), namespace, name, asXML);
    }

    public static boolean addSOAPRequestHeader(ServiceProxy webservice, String namespace, String name, Object value, boolean mustUnderstand) {
        // The header is added to the proxy, not to a message already sent.
        webservice.addHeader(newHeader(namespace, name, value, mustUnderstand));
        return true;
    }

    public static boolean addSOAPResponseHeader(String namespace, String name, Object value, boolean mustUnderstand) {
        MessageContext mc = served();
        try {
            // This changes the response message Axis is handling for the current request. Any
            // failure is wrapped in ApplicationException.
            mc.getResponseMessage().getSOAPEnvelope().addHeader(newHeader(namespace, name, value, mustUnderstand));
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
        return true;
    }

    private static MessageContext served() {
        MessageContext mc = MessageContext.getCurrentContext();
        if (mc == null)
            throw new SOAPMessageException("The function can only be called while serving a SOAP request.");
        return mc;
    }

    private static Call called(ServiceProxy webservice) {
        Call call = webservice.getLastCall();
        // A Call without a MessageContext also counts as not called.
        if (call == null || call.getMessageContext() == null)
            throw new SOAPMessageException("The web service has not been called yet.");
        return call;
    }

    private static XmlNodeList parse(Message message) {
        try {
            // The whole SOAP part, envelope included, is parsed as XML.
            return XmlProcessor.parse(message.getSOAPPartAsString(), false);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /** The header's text, or the header element as XML; null when there is none. */
    private static Object header(Message message, String namespace, String name, boolean asXML) {
        try {
            SOAPHeaderElement h = message.getSOAPEnvelope().getHeaderByName(namespace, name);
            if (h == null)
                return null;
            // asXML returns the header element parsed as an XML object. Otherwise the header's
            // text value is returned.
            return asXML ? XmlProcessor.parse(h.getAsString(), false) : h.getValue();
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /** A header of text, or of an XML element (an XML object or its text). */
    private static SOAPHeaderElement newHeader(String namespace, String name, Object value, boolean mustUnderstand) {
        SOAPHeaderElement h;
        // Checked in order: an XmlNodeList's first node, then a DOM Node, then a string starting
        // with "<" after trimming, which is parsed. Anything else stays text.
        Node node = value instanceof XmlNodeList ? ((XmlNodeList) value).getFirstNode() : value instanceof Node ? (Node) value : null;
        if (node == null && value instanceof String && ((String) value).trim().startsWith("<"))
            node = XmlProcessor.parse((String) value, false).getFirstNode();
        if (node instanceof Document)
            node = ((Document) node).getDocumentElement();
        if (node instanceof Element) {
            // The element supplies the header's own name. namespace and name are not used in this
            // branch.
            h = new SOAPHeaderElement((Element) node);
        } else {
            // A non-element node or a plain value becomes a text header named namespace/name.
            h = new SOAPHeaderElement(namespace, name, Cast._String(value));
        }
        // mustUnderstand is set in both branches.
        h.setMustUnderstand(mustUnderstand);
        return h;
    }
}
