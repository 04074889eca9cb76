package coldfusion.util;

import java.util.Enumeration;
import java.util.Set;

/**
 * Request parameters by name, in the order they came; each name holds its values.
 */
public class OrderedProperties {

    public OrderedProperties() {
    }

    public Object put(String name, String[] values) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object get(Object name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean containsKey(Object name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set keySet() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Enumeration propertyNames() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int size() {
        throw new UnsupportedOperationException("not written yet");
    }
}
