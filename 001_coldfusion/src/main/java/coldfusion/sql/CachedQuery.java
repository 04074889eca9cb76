package coldfusion.sql;

/**
 * A query result as it is kept in the query cache, with when it was made and how long it took.
 */
public class CachedQuery {

    private Table result;
    private long creationTime;
    private long executionTime;

    public CachedQuery() {
    }

    public CachedQuery(Table result, long executionTime) {
        this.result = result;
        this.executionTime = executionTime;
        this.creationTime = System.currentTimeMillis();
    }

    public Table getResult() {
        return result;
    }

    /** When the result was read from the database, in milliseconds. */
    public long getCreationTime() {
        return creationTime;
    }

    /** How long the query took, in milliseconds. */
    public long getExecutionTime() {
        return executionTime;
    }
}
