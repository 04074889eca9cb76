package coldfusion.monitor.memory;

import coldfusion.monitor.MonitoringServiceImpl;
import java.util.List;
import java.util.Map;

public class MemoryMonitor {

    public MemoryMonitor() {
    }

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

    public void load(MonitoringServiceImpl arg0, boolean arg1) {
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
