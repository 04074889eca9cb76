package coldfusion.runtime;

import java.util.Map;

/**
 * Makes the proxy object for CreateObject of a non-component type (java, com, corba, webservice,
 * dotnet) from the class name and the call's properties.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    public static Object getProxy(String type, String className, Map properties) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }
}
