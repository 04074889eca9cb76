package coldfusion.orm;

import coldfusion.runtime.TemplateProxy;

/**
 * An instance of a persistent component.
 */
public class PersistentTemplateProxy extends TemplateProxy {

    public PersistentTemplateProxy(String name, java.io.File file, coldfusion.runtime.AttributeCollection metadata) {
        super(name, file, metadata);
    }

    public String getName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getProperty(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
