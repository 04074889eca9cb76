package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;

/**
 * Passes request monitoring events to their handlers. The page servlet reports each request with
 * onRequestStart and onRequestEnd; CFPage's built-in functions report onFunctionStart and, when
 * they return normally, onFunctionEnd.
 */
public class RequestMonitorEventProcessor {

    /**
     * The field is volatile, so a load on one thread is seen by request threads without locking.
     */
    private static volatile MonitoringServiceImpl service;

    public static void load(MonitoringServiceImpl monitoringService) {
        service = monitoringService;
    }

    /** The monitored request on this thread, or null when nothing is to be recorded. */
    private static RequestMonitorData monitored() {
        // The service is read once, so a concurrent load cannot change it between the check and
        // its use.
        MonitoringServiceImpl s = service;
        if (s == null || !s.isMonitoringEnabled()) {
            return null;
        }
        RequestMonitorData data = RequestMonitorData.getCurrent();
        // A request left out by the include and exclude lists still has data set up, but nothing
        // is recorded for it.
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

    /** A query on the datasource begins in the monitored request on this thread. */
    public static void onQueryStart(String datasource, String sql) {
        RequestMonitorData data = monitored();
        if (data != null) {
            service.getQueryMonitor().queryStarted(data, datasource, sql);
        }
    }

    /** The query begun on this thread returned rows rows, from the query cache or not. */
    public static void onQueryEnd(int rows, boolean fromCache) {
        RequestMonitorData data = monitored();
        if (data != null) {
            service.getQueryMonitor().queryEnded(data, rows, fromCache);
        }
    }

    /**
     * A request for the template begins on this thread. False when it must be turned away because
     * new requests are being rejected (an alert asked for it); the rejection is counted. With
     * monitoring on, the request is recorded unless the include and exclude lists leave it out.
     */
    public static boolean onRequestStart(String uri, String templatePath) {
        MonitoringServiceImpl s = service;
        if (s == null) {
            // While no service is loaded, every request is served and none is monitored.
            return true;
        }
        // The rejection is checked before any setup, so a turned-away request gets no monitor
        // data.
        if (s.isRejectNewRequestsEnabled()) {
            s.getRequestThrottleMonitor().requestRejected(uri, templatePath);
            return false;
        }
        if (s.isMonitoringEnabled()) {
            // Data is set up even for excluded requests, so that onRequestEnd always finds
            // something to tear down.
            RequestMonitorData data = RequestMonitorData.setup();
            data.setRequest(uri, templatePath, s.isMemoryMonitoringEnabled());
            data.setDoMonitor(isIncluded(templatePath, s.getIncludeList(), s.getExcludeList()));
        }
        return true;
    }

    /** The request on this thread ended, with the error that ended it or null. */
    public static void onRequestEnd(Throwable error) {
        // getCurrent is used instead of monitored(), so teardown still runs if monitoring was
        // switched off during the request.
        RequestMonitorData data = RequestMonitorData.getCurrent();
        if (data == null) {
            return;
        }
        try {
            MonitoringServiceImpl s = service;
            // Returning here still runs the finally block.
            if (s == null || !s.isMonitoringEnabled() || !data.isDoMonitor()) {
                return;
            }
            long time = System.currentTimeMillis() - data.getStartTime();
            long memory = data.getAllocatedBytes();
            // The page statistics are keyed by the template with an empty function name.
            PageStat stat = PageStatDictionary.getInstance().getPageStat(data.getTemplatePath(), "");
            stat.recordRequest(data, time, memory);
            s.getTimingRequestMonitor().requestEnded(data, time);
            if (s.isMemoryMonitoringEnabled()) {
                s.getMemoryMonitor().requestEnded(data, time, memory);
            }
            if (error != null) {
                // The page statistics take the time-out verdict from the error monitor, so the two
                // always agree on it.
                boolean timedOut = s.getRequestErrorMonitor().requestFailed(data, error);
                stat.recordError(timedOut);
            }
        } finally {
            // Teardown always runs, so the thread's next request does not start with this
            // request's data.
            RequestMonitorData.teardown();
        }
    }

    /**
     * A CFML thread of the tag at the template line begins on this thread, started by the request
     * on the parent thread.
     */
    public static void onThreadStart(String parentThreadName, String templatePath, int lineNo) {
        MonitoringServiceImpl s = service;
        if (s != null && s.isMonitoringEnabled()) {
            RequestMonitorData data = RequestMonitorData.setup();
            // A CFML thread has no URI of its own.
            data.setRequest(null, templatePath, s.isMemoryMonitoringEnabled());
            data.setCFThread(parentThreadName, lineNo);
            data.setDoMonitor(isIncluded(templatePath, s.getIncludeList(), s.getExcludeList()));
        }
    }

    /** The CFML thread on this thread ended. */
    public static void onThreadEnd() {
        RequestMonitorData data = RequestMonitorData.getCurrent();
        if (data == null) {
            return;
        }
        try {
            MonitoringServiceImpl s = service;
            if (s != null && s.isMonitoringEnabled() && data.isDoMonitor()) {
                long time = System.currentTimeMillis() - data.getStartTime();
                long memory = data.getAllocatedBytes();
                String name = data.getThread().getName();
                s.getTimingRequestMonitor().threadEnded(data.getTemplatePath(), data.getLineNo(), name, time, memory);
                if (s.isMemoryMonitoringEnabled()) {
                    s.getMemoryMonitor().threadEnded(data.getTemplatePath(), data.getLineNo(), name, memory);
                }
            }
        } finally {
            RequestMonitorData.teardown();
        }
    }

    /**
     * A path is included when the include list is empty or one of its entries starts the path,
     * and no entry of the exclude list starts it (case ignored, "\" taken as "/").
     */
    static boolean isIncluded(String templatePath, String[] includes, String[] excludes) {
        // A null path becomes "", which only an empty include entry starts.
        String path = templatePath == null ? "" : templatePath.replace('\\', '/').toLowerCase();
        // When includes is null, included is already true, so the loop below never indexes it.
        boolean included = includes == null || includes.length == 0;
        for (int i = 0; !included && i < includes.length; i++) {
            included = path.startsWith(includes[i].replace('\\', '/').toLowerCase());
        }
        // Exclusion wins over inclusion. For example, with include "/app" and exclude
        // "/app/admin", the path "C:\app\admin\x.cfm" is out.
        for (int i = 0; included && excludes != null && i < excludes.length; i++) {
            included = !path.startsWith(excludes[i].replace('\\', '/').toLowerCase());
        }
        return included;
    }
}
