package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * Passes request monitoring events to their handlers.
 */
public class RequestMonitorEventProcessor {

    public static void load(MonitoringServiceImpl service) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * No handler receives function events before load() registers the monitors, so until then the
     * event is dropped and the built-in function runs on.
     */
    public static void onFunctionStart(String functionName) {
    }

    public static void onFunctionEnd(String functionName) {
    }
}
