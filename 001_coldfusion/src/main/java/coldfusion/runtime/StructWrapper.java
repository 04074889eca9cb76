package coldfusion.runtime;

import java.io.Serializable;
import java.util.Map;

/**
 * The serialized form of a Struct: a plain snapshot of its entries.
 */
public class StructWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map map;

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }
}
