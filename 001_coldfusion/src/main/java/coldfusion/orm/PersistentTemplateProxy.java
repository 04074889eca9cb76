package coldfusion.orm;

import coldfusion.runtime.TemplateProxy;

/**
 * An instance of a persistent component.
 */
public class PersistentTemplateProxy extends TemplateProxy {

    public PersistentTemplateProxy(String name, java.io.File file, coldfusion.runtime.AttributeCollection metadata) {
        super(name, file, metadata);
    }

    /** The component's name. */
    public String getName() {
        return getCfcFullyQualifiedName();
    }

    /** The value of a property (in the variables scope), or null when it has none. */
    public Object getProperty(String name) {
        Object value = getVariableScope().get(name);
        // An empty string counts as no value, so a property declared but never assigned reads as
        // null.
        return "".equals(value) ? null : value;
    }
}
