package coldfusion.monitor.timing;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * Measures how long requests and threads take.
 */
public class TimingRequestMonitor {

    public double getAverageResponseTime() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getRequestLoad() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetAvgTopSlowRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetCumulativeServerTimeSpentRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopSlowRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopSlowThreads() {
        throw new UnsupportedOperationException("not written yet");
    }
}
