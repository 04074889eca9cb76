package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Base of the CFML scopes (variables, form, url, cgi, session...): a struct whose names are
 * stored, looked up and listed through the protected hooks a subclass supplies.
 */
public abstract class Scope extends AbstractMap {

    protected void bindName(String name, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void unbindName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected Object resolveName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected boolean containsName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected Iterator getNames() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getCanonicalKey(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Looks up one name of the scope, as a CFML lookup of scope.name does. */
    public void search(ScopeSearchResult searcher) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object get(Object key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int size() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set entrySet() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object clone() throws CloneNotSupportedException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A plain Struct holding the scope's current names and values. */
    public Struct cloneAsStruct() {
        throw new UnsupportedOperationException("not written yet");
    }
}
