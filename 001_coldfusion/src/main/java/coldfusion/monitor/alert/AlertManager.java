package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringServiceImpl;
import java.util.List;
import java.util.Map;

/**
 * Keeps the monitoring alerts: their settings, status and history.
 */
public class AlertManager {

    public boolean deleteHistory(String alertType, String timeStamp) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAlertHistory() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAlertStatus(boolean activeAlertOnly) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getAlertStatusFlags() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List listValidAlertTypes() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void validateSettings(String alertType, Map newSettings) {
        throw new UnsupportedOperationException("not written yet");
    }
}
