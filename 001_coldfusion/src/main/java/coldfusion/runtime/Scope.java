package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the CFML scopes (variables, form, url, cgi, session...): a struct whose names are
 * stored, looked up and listed through the protected hooks a subclass supplies.
 */
public abstract class Scope extends AbstractMap {

    /**
     * By default a scope is read-only. put, remove and setValue throw
     * UnsupportedOperationException unless a subclass overrides bindName and unbindName.
     */
    protected void bindName(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    protected void unbindName(String name) {
        throw new UnsupportedOperationException();
    }

    protected abstract Object resolveName(String name);

    protected abstract boolean containsName(String name);

    protected abstract Iterator getNames();

    public Object getCanonicalKey(Object key) {
        return key;
    }

    /** Looks up one name of the scope, as a CFML lookup of scope.name does. */
    public void search(ScopeSearchResult searcher) {
        // The searcher's key is used as given; getCanonicalKey is not applied.
        String key = searcher.getCanonicalUnifiedKey();
        boolean found = containsName(key);
        searcher.setFound(found);
        if (found) {
            // The result is set only when the name is found. A miss leaves the previous result in
            // place.
            searcher.setResult(resolveName(key));
        }
    }

    public Object get(Object key) {
        // A null key gives null here. put and remove call toString on the key, so a null key fails
        // there.
        return key == null ? null : resolveName(key.toString());
    }

    public boolean containsKey(Object key) {
        return key != null && containsName(key.toString());
    }

    public Object put(Object key, Object value) {
        String name = key.toString();
        // The old value is null when the name was absent.
        Object old = containsName(name) ? resolveName(name) : null;
        bindName(name, value);
        return old;
    }

    public Object remove(Object key) {
        String name = key.toString();
        if (!containsName(name)) {
            return null;
        }
        Object old = resolveName(name);
        unbindName(name);
        return old;
    }

    public int size() {
        int n = 0;
        // Every call walks all names, so the cost grows with the scope.
        for (Iterator i = getNames(); i.hasNext(); i.next()) {
            n++;
        }
        return n;
    }

    /** A snapshot of the scope's names and values; removing an entry unbinds its name. */
    public Set entrySet() {
        // Values are read now. LinkedHashSet keeps getNames' order.
        Set entries = new LinkedHashSet();
        for (Iterator i = getNames(); i.hasNext();) {
            final String name = (String) i.next();
            entries.add(new SimpleEntry(name, resolveName(name)) {
                public Object setValue(Object value) {
                    // bindName runs first, so a failing bind leaves the entry's value unchanged.
                    bindName(name, value);
                    return super.setValue(value);
                }
            });
        }
        final Set snapshot = entries;
        return new java.util.AbstractSet() {
            public Iterator iterator() {
                final Iterator it = snapshot.iterator();
                return new Iterator() {
                    private Entry last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Object next() {
                        last = (Entry) it.next();
                        return last;
                    }

                    public void remove() {
                        // last must come from a prior next(). The entry leaves the snapshot and
                        // its name is unbound from the scope.
                        it.remove();
                        unbindName((String) last.getKey());
                    }
                };
            }

            public int size() {
                return snapshot.size();
            }
        };
    }

    public Object clone() throws CloneNotSupportedException {
        // clone returns a plain Struct, not a Scope.
        return cloneAsStruct();
    }

    /** A plain Struct holding the scope's current names and values. */
    public Struct cloneAsStruct() {
        Struct s = new Struct();
        for (Iterator i = getNames(); i.hasNext();) {
            String name = (String) i.next();
            s.put(name, resolveName(name));
        }
        return s;
    }
}
