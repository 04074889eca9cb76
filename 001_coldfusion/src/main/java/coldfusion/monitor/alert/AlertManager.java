package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringServiceImpl;
import java.util.List;
import java.util.Map;

public class AlertManager {

    public AlertManager() {
    }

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

    public void load(MonitoringServiceImpl arg0, boolean arg1) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void validateSettings(String alertType, Map newSettings) {
        throw new UnsupportedOperationException("not written yet");
    }
}
