package coldfusion.monitor;

import java.util.Map;

/**
 * Reads typed values from the monitoring settings.
 */
public class Settings {

    public static boolean toBooleanValue(Map settings, String key, boolean defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String toStringValue(Map settings, String key, String defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String[] toUniqueStrings(Map settings, String key, String defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object toStringList(String[] includeList) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map getGeneralSettingsKeys() {
        throw new UnsupportedOperationException("not written yet");
    }
}
