package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * A scope that stores its own values: table maps each name's coldfusion.util.Key to the
 * Variable holding its value.
 */
public class LocalScope extends Scope {

    protected Map table = new HashMap();

    /** The table behind the scope, Key to Variable. */
    public Map getBacking() {
        return table;
    }

    /** Stores a value under the name as given, bypassing any rule a subclass adds to put. */
    public Object putInternal(String name, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Makes this scope hold the same names and values as other. */
    public void cloneScope(LocalScope other) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Removes every variable, as StructClear does on a scope. */
    public void clearVariables() {
        throw new UnsupportedOperationException("not written yet");
    }

    public synchronized void clear() {
        throw new UnsupportedOperationException("not written yet");
    }
}
