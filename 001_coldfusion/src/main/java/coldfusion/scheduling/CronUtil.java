package coldfusion.scheduling;

/**
 * Names of scheduled tasks, their jobs, triggers and groups.
 */
public class CronUtil {

    public static String getApplicationName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getFullGroupName(String group, String mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getJobname(String taskname) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getTriggername(String taskname) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getServerName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getTasknameDelimiter() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean stringNullCheck(String group) {
        throw new UnsupportedOperationException("not written yet");
    }
}
