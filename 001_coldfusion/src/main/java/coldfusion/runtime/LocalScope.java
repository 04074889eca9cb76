package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A scope that stores its own values: table maps each name's coldfusion.util.Key to the
 * Variable holding its value.
 */
public class LocalScope extends Scope {

    /**
     * Keys are coldfusion.util.Key instances, so every lookup must go through
     * Key.getInstance(name).
     */
    protected Map table = new HashMap();

    /** The table behind the scope, Key to Variable. */
    public Map getBacking() {
        // The live table, not a copy; a caller changing it should hold this scope's monitor, as
        // the methods here do.
        return table;
    }

    /**
     * The slot of name, made (undefined, its value null) when the scope has none yet; a page binds
     * its variables to these slots.
     */
    public synchronized Variable getVariable(String name) {
        // A slot stays in the table even when its value is null, so a slot a page bound keeps
        // working. containsName and getNames treat a null value as undefined.
        Key key = Key.getInstance(name);
        Variable var = (Variable) table.get(key);
        if (var == null) {
            var = new Variable(name);
            table.put(key, var);
        }
        return var;
    }

    protected void bindName(String name, Object value) {
        // Sets the existing slot rather than replacing it, so a page holding that Variable sees
        // the new value.
        getVariable(name).set(value);
    }

    protected synchronized void unbindName(String name) {
        // Removes the slot itself. A later getVariable makes a new one, so a page still holding
        // the old slot no longer shares it.
        table.remove(Key.getInstance(name));
    }

    protected synchronized Object resolveName(String name) {
        Variable var = (Variable) table.get(Key.getInstance(name));
        return var == null ? null : var.value;
    }

    protected synchronized boolean containsName(String name) {
        Variable var = (Variable) table.get(Key.getInstance(name));
        return var != null && var.value != null;
    }

    /** The names of the defined variables, as first given. */
    protected synchronized Iterator getNames() {
        List names = new ArrayList();
        for (Iterator i = table.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((Variable) e.getValue()).value != null) {
                names.add(((Key) e.getKey()).getKeyString());
            }
        }
        return names.iterator();
    }

    /** Stores a value under the name as given, bypassing any rule a subclass adds to put. */
    public Object putInternal(String name, Object value) {
        // Returns the previous value, or null when the name was undefined.
        Object old = resolveName(name);
        bindName(name, value);
        return old;
    }

    /** Makes this scope hold the same names and values as other. */
    public synchronized void cloneScope(LocalScope other) {
        // Only other's defined names are copied, each into a new slot of this scope.
        table.clear();
        for (Iterator i = other.getNames(); i.hasNext();) {
            String name = (String) i.next();
            bindName(name, other.resolveName(name));
        }
    }

    /** Removes every variable, as StructClear does on a scope. */
    public void clearVariables() {
        clear();
    }

    public synchronized void clear() {
        table.clear();
    }
}
