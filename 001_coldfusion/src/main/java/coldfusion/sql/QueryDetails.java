package coldfusion.sql;

/**
 * The key of a cached query.
 */
public class QueryDetails {

    public QueryDetails() {
    }

    public Object getCacheId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getHashcode2() {
        throw new UnsupportedOperationException("not written yet");
    }
}
