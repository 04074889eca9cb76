package coldfusion.monitor.timing;

import java.util.List;
import java.util.Map;

/**
 * Reports the timings that a TimingRequestMonitor gathered.
 */
public class TimingRequestStats {

    private final TimingRequestMonitor monitor;

    public TimingRequestStats(TimingRequestMonitor monitor) {
        this.monitor = monitor;
    }

    public double getAverageResponseTime() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAverageSlowRequestInvocationData(String uri, String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAvgTopSlowRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getCurrentReportsSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getHitCountStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getRequestLoad() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getSlowRequestInvocationData(String uri, String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getSlowThreadInvocationData(String templatePath, int lineNo) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopCumulativeServerTimeSpent() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopHitCounts() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopSlowRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopSlowThreads() {
        throw new UnsupportedOperationException("not written yet");
    }
}
