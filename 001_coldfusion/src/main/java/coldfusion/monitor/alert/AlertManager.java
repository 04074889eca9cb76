package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.Settings;
import coldfusion.monitor.active.Snapshot;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the monitoring alerts: their settings, status and history. While monitoring is on and an
 * alert is enabled, the alerts are checked every CHECK_INTERVAL ms through the monitoring
 * service's scheduleTask. An alert is raised when its figure passes its threshold and cleared
 * when it falls back; raising it can reject new requests (until it clears) and take a snapshot.
 */
public class AlertManager {

    /** Requests running longer than the threshold (ms) mean the server does not respond. */
    public static final String UNRESPONSIVE_SERVER = "unresponsiveserver";
    /** The average response time passes the threshold (ms). */
    public static final String SLOW_SERVER = "slowserver";
    /** The used heap passes the threshold (MB). */
    public static final String JVM_MEMORY = "jvmmemory";
    /** At least the threshold of requests timed out since the last check. */
    public static final String TIMEOUTS = "timeouts";

    /**
     * This order is the order of the status lists and of the checks.
     */
    static final String[] TYPES = {UNRESPONSIVE_SERVER, SLOW_SERVER, JVM_MEMORY, TIMEOUTS};
    static final long CHECK_INTERVAL = 5000;

    private static final String[] BOOLEAN_KEYS = {"enabled", "rejectnewrequests", "snapshot"};

    private MonitoringServiceImpl service;
    /**
     * Maps each raised alert type to the message it was raised with. An alert is raised exactly
     * while its type is a key here.
     */
    private final Map active = new HashMap();
    /**
     * Holds the raised types that turned on request rejection. Only clearing one of these calls
     * acceptNewRequests.
     */
    private final Map rejecting = new HashMap();
    private final List history = new ArrayList();
    private long lastTimedOutCount;
    /**
     * The same Runnable is given to scheduleTask and cancelTask, so cancelling refers to what was
     * scheduled.
     */
    private final Runnable checker = new Runnable() {
        public void run() {
            check();
        }
    };

    public synchronized boolean deleteHistory(String alertType, String timeStamp) {
        for (Iterator it = history.iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            // TIMESTAMP is stored as the decimal string of a millisecond count, so the caller must
            // pass that exact string. Only the first matching entry is removed.
            if (entry.get("TYPE").equals(alertType) && entry.get("TIMESTAMP").equals(timeStamp)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Each raise and clear: TYPE, TIMESTAMP (ms since 1970, as a string), STATUS and MESSAGE. */
    public synchronized List getAlertHistory() {
        // The list is a copy, but the entries in it are the same Struct objects the history holds.
        return new ArrayList(history);
    }

    /** TYPE, ENABLED, ACTIVE and MESSAGE of each alert type (the raised ones only when asked). */
    public synchronized List getAlertStatus(boolean activeAlertOnly) {
        List list = new ArrayList();
        for (int i = 0; i < TYPES.length; i++) {
            boolean isActive = active.containsKey(TYPES[i]);
            if (activeAlertOnly && !isActive) {
                continue;
            }
            Struct status = new Struct();
            status.put("TYPE", TYPES[i]);
            status.put("ENABLED", Boolean.valueOf(isEnabled(TYPES[i])));
            status.put("ACTIVE", Boolean.valueOf(isActive));
            // The message the alert was raised with, or "" while it is not raised.
            status.put("MESSAGE", isActive ? active.get(TYPES[i]) : "");
            list.add(status);
        }
        return list;
    }

    /** Each alert type mapped to whether it is raised now. */
    public synchronized Object getAlertStatusFlags() {
        Struct flags = new Struct();
        for (int i = 0; i < TYPES.length; i++) {
            flags.put(TYPES[i], Boolean.valueOf(active.containsKey(TYPES[i])));
        }
        return flags;
    }

    public List listValidAlertTypes() {
        Array types = new Array();
        for (int i = 0; i < TYPES.length; i++) {
            types.add(TYPES[i]);
        }
        return types;
    }

    /**
     * Gives every alert type its settings (disabled, with its default threshold) where the stored
     * ones lack it, and checks the alerts while monitoring is on and one of them is enabled.
     */
    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        this.service = service;
        Map all = service.getAlertSettingsInternal();
        for (int i = 0; i < TYPES.length; i++) {
            // A stored value that is not a Map is replaced by default settings, as a missing one
            // is.
            if (!(all.get(TYPES[i]) instanceof Map)) {
                ConfigMap settings = new ConfigMap();
                settings.put("enabled", Boolean.FALSE);
                // The defaults are 1024 MB of heap, 10 timeouts, and 30000 ms for the two
                // time-based alerts.
                settings.put("threshold", Double.valueOf(defaultThreshold(TYPES[i])));
                settings.put("rejectnewrequests", Boolean.FALSE);
                settings.put("snapshot", Boolean.FALSE);
                all.put(TYPES[i], settings);
            }
        }
        boolean anyEnabled = false;
        for (int i = 0; i < TYPES.length; i++) {
            anyEnabled |= isEnabled(TYPES[i]);
        }
        if (service.isMonitoringEnabled() && anyEnabled) {
            service.scheduleTask(checker, CHECK_INTERVAL);
        } else {
            service.cancelTask(checker);
        }
    }

    private static double defaultThreshold(String type) {
        if (type.equals(JVM_MEMORY)) {
            return 1024;
        }
        if (type.equals(TIMEOUTS)) {
            return 10;
        }
        return 30000;
    }

    private Map settings(String type) {
        Object settings = service == null ? null : service.getAlertSettingsInternal().get(type);
        // Before load() has set the service, every type reads as an empty map, so every alert
        // counts as disabled.
        return settings instanceof Map ? (Map) settings : new HashMap();
    }

    private boolean isEnabled(String type) {
        return Settings.toBooleanValue(settings(type), "enabled", false);
    }

    /**
     * The type must be one of listValidAlertTypes; the keys enabled, rejectnewrequests and
     * snapshot take booleans, threshold a number above 0; other keys are refused.
     */
    public void validateSettings(String alertType, Map newSettings) {
        // Only the check lowercases the type. A mixed-case type passes, but that is not the form
        // the settings are kept under.
        if (alertType == null || !listValidAlertTypes().contains(alertType.toLowerCase())) {
            throw new ServiceRuntimeException("Unknown alert type " + alertType + "; valid types are " + listValidAlertTypes());
        }
        for (Iterator it = newSettings.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey()).toLowerCase();
            if (key.equals("threshold")) {
                double threshold;
                try {
                    threshold = Cast._double(e.getValue());
                } catch (RuntimeException ex) {
                    throw new ServiceRuntimeException("The threshold of alert " + alertType + " must be a number: " + e.getValue());
                }
                if (threshold <= 0) {
                    throw new ServiceRuntimeException("The threshold of alert " + alertType + " must be above 0: " + e.getValue());
                }
            } else if (isBooleanKey(key)) {
                try {
                    // The converted value is thrown away. This only proves that it converts.
                    Cast._boolean(e.getValue());
                } catch (RuntimeException ex) {
                    throw new ServiceRuntimeException("The setting " + key + " of alert " + alertType + " must be a boolean: " + e.getValue());
                }
            } else {
                // Each key is lowercased before the checks, so "Threshold" is accepted as
                // threshold.
                throw new ServiceRuntimeException("Unknown setting " + e.getKey() + " of alert " + alertType);
            }
        }
    }

    private static boolean isBooleanKey(String key) {
        for (int i = 0; i < BOOLEAN_KEYS.length; i++) {
            if (BOOLEAN_KEYS[i].equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Checks each enabled alert against its threshold, raising or clearing it. */
    synchronized void check() {
        // The count is taken on every check, even while TIMEOUTS is disabled. That keeps the
        // baseline current, so enabling it later counts only new timeouts. The first check after
        // creation counts every timeout since the counter began.
        long timedOut = service.getRequestErrorMonitor().getTimedOutRequestsCount();
        // Example: 40 at the last check and 47 now give 7. A counter that went down gives 0, and
        // the lower value becomes the new baseline.
        long newTimeOuts = Math.max(0, timedOut - lastTimedOutCount);
        lastTimedOutCount = timedOut;
        for (int i = 0; i < TYPES.length; i++) {
            String type = TYPES[i];
            Map settings = settings(type);
            if (!Settings.toBooleanValue(settings, "enabled", false)) {
                // Disabling a raised alert clears it, which also ends the request rejection it
                // caused.
                clear(type);
                continue;
            }
            double threshold = Cast._double(settings.get("threshold"));
            String message = null;
            if (type.equals(JVM_MEMORY)) {
                // 1048576 bytes make one MB. For example, 1610612736 bytes give 1536 MB.
                double usedMB = ((Long) service.getJVMMemoryStats().get("USEDMEMORY")).longValue() / 1048576.0;
                if (usedMB > threshold) {
                    message = "Used heap " + Math.round(usedMB) + " MB is above " + threshold + " MB";
                }
            } else if (type.equals(SLOW_SERVER)) {
                double avg = service.getAverageResponseTime();
                if (avg > threshold) {
                    message = "Average response time " + Math.round(avg) + " ms is above " + threshold + " ms";
                }
            } else if (type.equals(UNRESPONSIVE_SERVER)) {
                int hung = 0;
                for (Iterator it = service.getAllActiveRequests().iterator(); it.hasNext(); ) {
                    // ELAPSEDTIME must be a Long count of milliseconds. Any other type fails this
                    // cast.
                    if (((Long) ((Map) it.next()).get("ELAPSEDTIME")).longValue() > threshold) {
                        hung++;
                    }
                }
                if (hung > 0) {
                    message = hung + " request(s) running longer than " + threshold + " ms";
                }
            } else if (newTimeOuts >= threshold) {
                message = newTimeOuts + " request(s) timed out since the last check";
            }
            if (message == null) {
                clear(type);
            } else if (!active.containsKey(type)) {
                raise(type, message, settings);
            }
        }
    }

    private void raise(String type, String message, Map settings) {
        active.put(type, message);
        record(type, "raised", message);
        if (Settings.toBooleanValue(settings, "rejectnewrequests", false)) {
            service.rejectNewRequests();
            rejecting.put(type, Boolean.TRUE);
        }
        if (Settings.toBooleanValue(settings, "snapshot", false)) {
            // The constructor writes the file itself, so the object is not kept.
            new Snapshot();
        }
    }

    private void clear(String type) {
        // Clearing an alert that is not raised records nothing and leaves request rejection as it
        // is.
        if (active.remove(type) == null) {
            return;
        }
        record(type, "cleared", "");
        if (rejecting.remove(type) != null) {
            service.acceptNewRequests();
        }
    }

    private void record(String type, String status, String message) {
        Struct entry = new Struct();
        entry.put("TYPE", type);
        // This is the millisecond string that deleteHistory must be given back exactly.
        entry.put("TIMESTAMP", String.valueOf(new Date().getTime()));
        entry.put("STATUS", status);
        entry.put("MESSAGE", message);
        // Entries stay until deleteHistory removes them.
        history.add(entry);
    }
}
