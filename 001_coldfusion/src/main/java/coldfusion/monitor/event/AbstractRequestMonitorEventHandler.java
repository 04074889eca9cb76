package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * Base of the handlers of request monitoring events.
 */
public abstract class AbstractRequestMonitorEventHandler {

    /**
     * One service is shared by every handler subclass. It stays null until setMonitoringService is
     * called.
     */
    protected static MonitoringServiceImpl monitoringService;

    public static void setMonitoringService(MonitoringServiceImpl service) {
        monitoringService = service;
    }
}
