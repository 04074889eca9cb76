package coldfusion.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Request parameters by name, in the order they came; each name holds its values.
 */
public class OrderedProperties {

    private final Map<String, String[]> values = new LinkedHashMap<String, String[]>();

    public OrderedProperties() {
    }

    /** Sets the values of name, keeping the place where name came first. */
    public Object put(String name, String[] values) {
        // Returns the values name had before, or null. A LinkedHashMap keeps a key at its first
        // position when it is put again.
        return this.values.put(name, values);
    }

    public Object get(Object name) {
        return values.get(name);
    }

    public boolean containsKey(Object name) {
        return values.containsKey(name);
    }

    public Set keySet() {
        return values.keySet();
    }

    public Enumeration propertyNames() {
        return Collections.enumeration(values.keySet());
    }

    public int size() {
        return values.size();
    }
}
