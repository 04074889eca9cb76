package coldfusion.monitor.sql;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports the state of the database connection pools: per datasource, the connections in use
 * now, the most in use at once, and the queries run on them with their time. The query monitor
 * reports each connection taken and given back.
 */
public class JDBCPoolMonitor {

    /** Per datasource (upper-cased): {name, in use, most in use, queries, total ms}. */
    private static final Map pools = new TreeMap();

    /**
     * Runs under the class lock, which getDbPoolStats and reset also take. Counts one more
     * connection in use and raises the peak when this is the most at once.
     */
    static synchronized void connectionTaken(String datasource) {
        Object[] pool = pool(datasource);
        long[] f = (long[]) pool[1];
        f[0]++;
        f[1] = Math.max(f[1], f[0]);
    }

    static synchronized void connectionReturned(String datasource, long time) {
        long[] f = (long[]) pool(datasource)[1];
        // Floored at 0, so a return with no matching take cannot drive the in-use count negative.
        f[0] = Math.max(0, f[0] - 1);
        f[2]++;
        f[3] += time;
    }

    private static Object[] pool(String datasource) {
        // Upper-cased so names that differ only in case share one pool, and the first spelling
        // seen is the one reported. String.valueOf turns a null name into "null". The TreeMap
        // reports pools in key order.
        String key = String.valueOf(datasource).toUpperCase();
        Object[] pool = (Object[]) pools.get(key);
        if (pool == null) {
            pool = new Object[] {datasource, new long[4]};
            pools.put(key, pool);
        }
        return pool;
    }

    /** DATASOURCE, INUSE, MAXINUSE, QUERYCOUNT and AVGTIME of each datasource used. */
    public List getDbPoolStats() {
        synchronized (JDBCPoolMonitor.class) {
            List list = new ArrayList();
            for (Iterator it = pools.values().iterator(); it.hasNext(); ) {
                Object[] pool = (Object[]) it.next();
                long[] f = (long[]) pool[1];
                Struct entry = new Struct();
                entry.put("DATASOURCE", pool[0]);
                entry.put("INUSE", Long.valueOf(f[0]));
                entry.put("MAXINUSE", Long.valueOf(f[1]));
                entry.put("QUERYCOUNT", Long.valueOf(f[2]));
                // 0 when no query has returned yet. For example, 3 queries taking 45 ms in all
                // give 15.0.
                entry.put("AVGTIME", Double.valueOf(f[2] == 0 ? 0 : (double) f[3] / f[2]));
                list.add(entry);
            }
            return list;
        }
    }

    /** Clears the counts; connections in use now stay counted. */
    public void reset() {
        synchronized (JDBCPoolMonitor.class) {
            for (Iterator it = pools.values().iterator(); it.hasNext(); ) {
                long[] f = (long[]) ((Object[]) it.next())[1];
                // The peak restarts at the current in-use count rather than 0, so it never falls
                // below the connections still open.
                f[1] = f[0];
                f[2] = 0;
                f[3] = 0;
            }
        }
    }
}
