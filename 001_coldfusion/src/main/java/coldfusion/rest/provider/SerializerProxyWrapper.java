package coldfusion.rest.provider;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.TemplateProxy;

/**
 * Calls the custom serializer component of an application.
 */
public class SerializerProxyWrapper {

    private final TemplateProxy serializer;

    public SerializerProxyWrapper(TemplateProxy serializer) {
        this.serializer = serializer;
    }

    public boolean canSerialize(String type) {
        return Cast._boolean(call("canSerialize", new Object[] { type }));
    }

    public boolean canDeSerialize(String type) {
        return Cast._boolean(call("canDeserialize", new Object[] { type }));
    }

    public String serialize(Object obj, String type) {
        return Cast._String(call("serialize", new Object[] { obj, type }));
    }

    public Object deserialize(String data, String type, String componentName) {
        return call("deserialize", new Object[] { data, type, componentName });
    }

    /** Calls the component's method on the current request's page context. */
    private Object call(String method, Object[] args) {
        FusionContext fc = FusionContext.getCurrent();
        try {
            // Outside a request, with no current FusionContext, the component is invoked with a
            // null page context.
            return serializer.invoke(method, args, fc == null ? null : fc.pageContext);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new NeoException(t);
        }
    }
}
