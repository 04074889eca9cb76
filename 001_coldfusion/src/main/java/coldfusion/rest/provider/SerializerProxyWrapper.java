package coldfusion.rest.provider;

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
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean canDeSerialize(String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String serialize(Object obj, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object deserialize(String data, String type, String componentName) {
        throw new UnsupportedOperationException("not written yet");
    }
}
