package coldfusion.monitor.util;

public class ResponseConstants {

    public static final String ALERT_STATUSFLAGS;

    public ResponseConstants() {
    }
}
