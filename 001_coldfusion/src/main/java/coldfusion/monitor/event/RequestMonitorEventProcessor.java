package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.util.RequestMonitorData;

/**
 * Passes request monitoring events to their handlers.
 */
public class RequestMonitorEventProcessor {

    private static volatile MonitoringServiceImpl service;

    public static void load(MonitoringServiceImpl monitoringService) {
        service = monitoringService;
    }

    /** The monitored request on this thread, or null when nothing is to be recorded. */
    private static RequestMonitorData monitored() {
        MonitoringServiceImpl s = service;
        if (s == null || !s.isMonitoringEnabled()) {
            return null;
        }
        RequestMonitorData data = RequestMonitorData.getCurrent();
        return (data != null && data.isDoMonitor()) ? data : null;
    }

    public static void onFunctionStart(String functionName) {
        RequestMonitorData data = monitored();
        if (data != null) {
            data.functionStarted(functionName);
        }
    }

    public static void onFunctionEnd(String functionName) {
        RequestMonitorData data = monitored();
        if (data != null) {
            data.functionEnded(functionName);
        }
    }
}
