package coldfusion.monitor.memory;

import coldfusion.monitor.MonitoringServiceImpl;
import java.util.List;
import java.util.Map;

/**
 * Measures and reports memory used by requests, threads, sessions and scopes.
 */
public class MemoryMonitor {

    public Map getAllApplicationScopesMemoryUsed() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getApplicationScopeMemoryUsed(String applicationName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getCurrentReportsSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getJVMMemoryStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getMemoryUtilizationSummary() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getRequestMemoryUsedDetails(String uri, String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getServerScopeMemoryUsed() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getSessionMemoryUsedDetails(String appName, String sessionId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getThreadMemoryUsedDetails(String templatePath, int lineNo) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopMemoryUsedRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopMemoryUsedSessions() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getTopMemoryUsedThreads() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopMemoryUsedRequests() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopMemoryUsedSessions() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetTopMemoryUsedThreads() {
        throw new UnsupportedOperationException("not written yet");
    }
}
