package coldfusion.cfc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.util.List;

/**
 * Makes an instance of a component named by a dotted name, resolved against the page and its
 * import list.
 */
public final class ComponentProxyFactory {

    private ComponentProxyFactory() {
    }

    public static TemplateProxy getProxy(String name, NeoPageContext pageContext, List importList, Object args) throws Throwable {
        return TemplateProxyFactory.resolveName(name, pageContext);
    }
}
