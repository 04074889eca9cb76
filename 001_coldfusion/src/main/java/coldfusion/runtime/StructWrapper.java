package coldfusion.runtime;

import java.io.Serializable;
import java.util.Map;

/**
 * The serialized form of a Struct: a plain snapshot of its entries.
 */
public class StructWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The entries of the Struct at serialization time.
     */
    private Map map;

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    /**
     * Deserialization gives back a Struct, registered under this wrapper so that a struct that
     * still holds this wrapper (a cycle) finds it on its first get().
     */
    protected Object readResolve() {
        Struct struct = new Struct(this);
        // Registered before it is returned, so a cycle back to this wrapper resolves to this
        // struct rather than a new one.
        struct.getStructWrapperMap().put(this, struct);
        return struct;
    }
}
