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
        // a name that is not found as given is looked up through the imports (a.b.* or a.b.Name)
        for (int i = 0; importList != null && i < importList.size()
                && TemplateProxyFactory.getTemplateFile(name, pageContext) == null; i++) {
            String p = String.valueOf(importList.get(i));
            // For "a.b.*" the star is dropped and the name appended, e.g. "a.b." + "Widget"; an
            // import ending in ".Name", case ignored, is used as written.
            String candidate = p.endsWith(".*") ? p.substring(0, p.length() - 1) + name
                    : p.toLowerCase().endsWith("." + name.toLowerCase()) ? p : null;
            if (candidate != null && TemplateProxyFactory.getTemplateFile(candidate, pageContext) != null) {
                return TemplateProxyFactory.resolveName(candidate, pageContext);
            }
        }
        // Reached when the name exists as given or no import matches.
        return TemplateProxyFactory.resolveName(name, pageContext);
    }
}
