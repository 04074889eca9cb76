package coldfusion.monitor.util;

import coldfusion.monitor.MonitoringServiceImpl;

public class RequestMonitorData {

    public RequestMonitorData() {
    }

    public static RequestMonitorData setup() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDoMonitor(boolean arg0) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void load(MonitoringServiceImpl arg0) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void teardown() {
        throw new UnsupportedOperationException("not written yet");
    }
}
