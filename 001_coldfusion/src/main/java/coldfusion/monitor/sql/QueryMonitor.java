package coldfusion.monitor.sql;

import coldfusion.monitor.MonitoringServiceImpl;
import java.util.List;
import java.util.Map;

/**
 * Measures and reports database queries and the query cache.
 */
public class QueryMonitor {

    public List getActiveQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getCachedQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getCurrentReportsSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getQueryCacheStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getQueryDetails(String templatePath, String functionName, int lineNo) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopAverageSlowQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopFrequentlyRunQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopMemoryUsedQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopSlowQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopAverageSlowQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopFrequentlyRunQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopMemoryUsedQueries() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopSlowQueries() {
        throw new UnsupportedOperationException("not written yet");
    }
}
