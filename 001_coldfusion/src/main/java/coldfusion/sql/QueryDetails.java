package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The key of a cached query: its datasource, SQL, parameter values and the settings that change
 * its result (user, maximum rows).
 */
public class QueryDetails {

    private String dsname;
    private String sql;
    private List params;
    private String username;
    private int maxrows;

    public QueryDetails() {
    }

    public QueryDetails(String dsname, String sql, List params, String username, int maxrows) {
        this.dsname = dsname;
        this.sql = sql;
        this.params = params == null ? new ArrayList() : params;
        this.username = username;
        this.maxrows = maxrows;
    }

    /** The id the query is cached under in the application's cache. */
    public Object getCacheId() {
        return "QUERY_" + dsname + "_" + getHashcode2() + "_" + hashCode();
    }

    /**
     * The hash that finds every variant of a query from its SQL, datasource and parameter values
     * alone: 29 * (29 * lower-case datasource hash + lower-case SQL hash, whitespace runs made one
     * space) + the sum of the parameter hashes. Executive.removeCachedQuery computes the same.
     */
    public int getHashcode2() {
        int result = dsname != null ? dsname.toLowerCase().hashCode() : 0;
        String s = sql == null ? null : sql.replaceAll("\\s+", " ");
        result = 29 * result + (s != null ? s.toLowerCase().hashCode() : 0);
        int paramhash = 0;
        for (Object o : params) {
            if (o != null)
                paramhash += o.hashCode();
        }
        return 29 * result + paramhash;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QueryDetails))
            return false;
        QueryDetails q = (QueryDetails) o;
        return eq(dsname == null ? null : dsname.toLowerCase(), q.dsname == null ? null : q.dsname.toLowerCase())
                && eq(sql, q.sql) && params.equals(q.params) && eq(username, q.username) && maxrows == q.maxrows;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        int h = dsname == null ? 0 : dsname.toLowerCase().hashCode();
        h = 31 * h + (sql == null ? 0 : sql.hashCode());
        h = 31 * h + params.hashCode();
        h = 31 * h + (username == null ? 0 : username.hashCode());
        return 31 * h + maxrows;
    }
}
