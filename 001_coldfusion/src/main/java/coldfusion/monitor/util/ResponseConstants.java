package coldfusion.monitor.util;

/**
 * Keys of the maps that the monitoring service returns.
 */
public class ResponseConstants {

    /**
     * Key of the alert status flags in the service's response maps.
     */
    public static final String ALERT_STATUSFLAGS = "alertstatusflags";
}
