package coldfusion.sql;

/**
 * A query result as it is kept in the query cache.
 */
public class CachedQuery {

    public CachedQuery() {
    }

    public Table getResult() {
        throw new UnsupportedOperationException("not written yet");
    }
}
