package coldfusion.monitor;

import java.util.Map;

public class Settings {

    public Settings() {
    }

    public static boolean toBooleanValue(Map arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String toStringValue(Map arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String[] toUniqueStrings(Map arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object toStringList(String[] includeList) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map getGeneralSettingsKeys() {
        throw new UnsupportedOperationException("not written yet");
    }
}
