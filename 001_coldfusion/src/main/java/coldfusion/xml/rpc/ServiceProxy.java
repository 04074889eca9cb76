package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPHeaderElement;

import coldfusion.filter.FusionContext;

/**
 * A web service that CFML code calls (CreateObject("webservice", wsdl)): the first service of the
 * WSDL, on the port named (or its first port), called through Apache Axis 1.4. Each operation is a
 * method of the proxy; arguments and results go through TypeConverter. The SOAP headers added
 * with AddSOAPRequestHeader go with every later call; the last call's messages stay for
 * GetSOAPRequest, GetSOAPResponse and GetSOAPResponseHeader.
 */
public class ServiceProxy {

    private final Service service;
    private final QName portName;
    private final Port port;
    private final List<SOAPHeaderElement> requestHeaders = new ArrayList<SOAPHeaderElement>();
    private Call lastCall;

    /** The web service could not be read or called. */
    public static class WebServiceException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public WebServiceException(String message, Throwable cause) {
            super(cause);
            this.msg = message;
        }
    }

    public ServiceProxy(String wsdl, String portName) {
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            Definition def = reader.readWSDL(wsdl);
            javax.wsdl.Service s = (javax.wsdl.Service) def.getServices().values().iterator().next();
            port = portName != null && portName.length() > 0 ? s.getPort(portName) : (Port) s.getPorts().values().iterator().next();
            if (port == null)
                throw new IllegalArgumentException("The service has no port " + portName + ".");
            this.portName = new QName(s.getQName().getNamespaceURI(), port.getName());
            service = new Service(wsdl, s.getQName());
        } catch (Exception e) {
            throw new WebServiceException("Unable to read the WSDL " + wsdl + ": " + e.getMessage(), e);
        }
    }

    /** Calls the operation (its name in any case) with the arguments. */
    public Object invoke(String operation, Object[] args) {
        String name = operation;
        for (Iterator i = port.getBinding().getBindingOperations().iterator(); i.hasNext();) {
            String op = ((BindingOperation) i.next()).getName();
            if (op.equalsIgnoreCase(operation))
                name = op;
        }
        try {
            Call call = (Call) service.createCall(portName, name);
            for (SOAPHeaderElement h : requestHeaders)
                call.addHeader(h);
            Object[] out = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                out[i] = TypeConverter.convertOut(args[i], new IdentityHashMap<Object, Object>(),
                        FusionContext.getCurrent().pageContext, null, getClass().getClassLoader());
            }
            lastCall = call;
            return TypeConverter.convertIn(call.invoke(out));
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new WebServiceException("Cannot perform web service invocation " + name + ": " + e.getMessage(), e);
        }
    }

    public void addHeader(SOAPHeaderElement header) {
        requestHeaders.add(header);
    }

    /** The last call, null before the first. */
    public Call getLastCall() {
        return lastCall;
    }
}
