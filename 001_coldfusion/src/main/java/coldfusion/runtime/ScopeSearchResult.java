package coldfusion.runtime;

/**
 * One lookup of a name in a scope: the name searched for, whether it was found and the value
 * found.
 */
public class ScopeSearchResult {
    /**
     * The key is fixed at construction.
     */
    private final String canonicalUnifiedKey;
    /**
     * found stays false and result stays null until a search sets them.
     */
    private boolean found;
    private Object result;

    public ScopeSearchResult(String canonicalUnifiedKey) {
        this.canonicalUnifiedKey = canonicalUnifiedKey;
    }

    public String getCanonicalUnifiedKey() {
        return canonicalUnifiedKey;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
