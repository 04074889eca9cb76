package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.Set;

/**
 * A read-only struct view of a Java bean: its readable properties by name.
 */
public class StructBean extends AbstractMap {
    private final Object bean;

    public StructBean(Object bean) {
        this.bean = bean;
    }

    public Set entrySet() {
        throw new UnsupportedOperationException("not written yet");
    }
}
