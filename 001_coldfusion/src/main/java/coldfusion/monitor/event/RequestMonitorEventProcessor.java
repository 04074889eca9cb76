package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * Passes request monitoring events to their handlers.
 */
public class RequestMonitorEventProcessor {

    public static void load(MonitoringServiceImpl service) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onFunctionStart(String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onFunctionEnd(String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }
}
