package coldfusion.monitor.active;

import java.util.List;
import java.util.Map;

/**
 * Reports the requests, CFML threads and sessions that are active now.
 */
public class ActiveRequestMonitor {

    public boolean abortCFThread(String javaThreadName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean abortRequest(String threadName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getActiveCFThreads(String requestThreadName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getActiveSessionCount(String cfApplicationName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAllActiveCFThreads() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAllActiveRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAllActiveSessions(String cfApplicationName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getCFThreadDetail(String javaThreadName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getCFThreadQueueStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getLoggedInUserCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getRequestQueueStats() {
        throw new UnsupportedOperationException("not written yet");
    }
}
