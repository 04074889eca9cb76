package coldfusion.runtime;

import coldfusion.xml.rpc.ServiceProxy;

import java.util.Map;

/**
 * Makes the proxy object for CreateObject of a non-component type (java, com, corba, webservice,
 * dotnet) from the class name and the call's properties.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    /** A web service's proxy; the COM, CORBA and .NET bridges are not on this server. */
    public static Object getProxy(String type, String className, Map properties) throws Throwable {
        if (type.equalsIgnoreCase("webservice"))
            return new ServiceProxy(className, (String) properties.get("port"));
        throw new UnsupportedObjectTypeException(type, className);
    }

    /** CreateObject of a type whose bridge this server does not have. */
    public static class UnsupportedObjectTypeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public UnsupportedObjectTypeException(String type, String className) {
            this.msg = "Objects of type " + type + " (" + className + ") cannot be created: the " + type
                    + " bridge is not available on this server.";
        }
    }
}
