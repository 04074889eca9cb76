package coldfusion.monitor.sql;

import java.util.List;

public class JDBCPoolMonitor {

    public JDBCPoolMonitor() {
    }

    public List getDbPoolStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }
}
