package coldfusion.runtime;

import coldfusion.runtime.java.JavaProxy;
import coldfusion.xml.rpc.ServiceProxy;

import java.util.Map;

/**
 * Makes the proxy object for CreateObject of a non-component type (java, com, corba, webservice,
 * dotnet) from the class name and the call's properties.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    /** A class that could not be found. */
    public static class ClassNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ClassNotFoundException(String className, Throwable cause) {
            super(cause);
            msg = "Object instantiation exception: the class " + className + " was not found.";
        }
    }

    /**
     * A java object: a JavaProxy of the class, loaded by the thread's class loader (or this one's);
     * a web service's proxy. The COM, CORBA and .NET bridges are not on this server.
     */
    public static Object getProxy(String type, String className, Map properties) throws Throwable {
        if (type.equalsIgnoreCase("webservice"))
            return new ServiceProxy(className, (String) properties.get("port"));
        if (!type.equalsIgnoreCase("java"))
            throw new UnsupportedObjectTypeException(type, className);
        // The context class loader comes first so that classes of the running application are
        // found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // The class is loaded without running its static initializers. Spaces around the name
            // are ignored.
            return new JavaProxy(Class.forName(className.trim(), false, loader != null ? loader : ProxyFactory.class.getClassLoader()));
        } catch (java.lang.ClassNotFoundException | LinkageError e) {
            throw new ClassNotFoundException(className, e);
        }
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
