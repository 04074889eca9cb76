package coldfusion.runtime;

import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.ServiceProxy;

/**
 * The SOAP functions of CFML: the request and response of a web service call and their headers.
 */
public class SOAPFunc {

    public static boolean isSOAPRequest() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static XmlNodeList getSOAPRequest(ServiceProxy webservice) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static XmlNodeList getSOAPResponse(ServiceProxy webservice) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getSOAPRequestHeader(String namespace, String name, boolean asXML) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getSOAPResponseHeader(ServiceProxy webservice, String namespace, String name, boolean asXML) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean addSOAPRequestHeader(ServiceProxy webservice, String namespace, String name, Object value, boolean mustUnderstand) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean addSOAPResponseHeader(String namespace, String name, Object value, boolean mustUnderstand) {
        throw new UnsupportedOperationException("not written yet");
    }
}
