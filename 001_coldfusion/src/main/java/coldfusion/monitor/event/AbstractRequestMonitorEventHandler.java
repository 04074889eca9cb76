package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

public abstract class AbstractRequestMonitorEventHandler {

    public AbstractRequestMonitorEventHandler() {
    }

    public static void setMonitoringService(MonitoringServiceImpl arg0) {
        throw new UnsupportedOperationException("not written yet");
    }
}
