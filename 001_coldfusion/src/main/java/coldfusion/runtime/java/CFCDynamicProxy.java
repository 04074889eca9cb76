package coldfusion.runtime.java;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

import java.util.List;

/**
 * Makes a java.lang.reflect.Proxy that implements the named Java interfaces by calling the methods
 * of a component (CreateDynamicProxy).
 */
public final class CFCDynamicProxy {

    private CFCDynamicProxy() {
    }

    public static Object createDynamicProxy(String cfcName, List<String> interfaces, NeoPageContext pageContext, List importList) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object createDynamicProxy(TemplateProxy cfc, List<String> interfaces, NeoPageContext pageContext, List importList) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }
}
