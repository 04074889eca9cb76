package coldfusion.monitor.error;

import java.util.List;
import java.util.Map;

/**
 * Counts and reports requests that failed or timed out.
 */
public class RequestErrorMonitor {

    public Map getCurrentReportsSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getErrorHistoryData(String templatePath, String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getLastError() {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getRequestErrorsCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getRequestWithErrors() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTimeOutHistoryData(String templatePath, String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTimedOutRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getTimedOutRequestsCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetErrorStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTimeOutStats() {
        throw new UnsupportedOperationException("not written yet");
    }
}
