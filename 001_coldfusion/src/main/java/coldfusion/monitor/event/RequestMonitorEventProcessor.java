package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

public class RequestMonitorEventProcessor {

    public RequestMonitorEventProcessor() {
    }

    public static void load(MonitoringServiceImpl arg0) {
        throw new UnsupportedOperationException("not written yet");
    }
}
