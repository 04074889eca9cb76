package coldfusion.monitor.util;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * The monitoring data of the request on the current thread.
 */
public class RequestMonitorData {

    public static RequestMonitorData setup() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDoMonitor(boolean doMonitor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void load(MonitoringServiceImpl service) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void teardown() {
        throw new UnsupportedOperationException("not written yet");
    }
}
