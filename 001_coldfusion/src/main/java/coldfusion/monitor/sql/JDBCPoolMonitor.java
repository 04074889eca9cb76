package coldfusion.monitor.sql;

import java.util.List;

/**
 * Reports the state of the database connection pools.
 */
public class JDBCPoolMonitor {

    public List getDbPoolStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }
}
