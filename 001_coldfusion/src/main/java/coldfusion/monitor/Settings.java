package coldfusion.monitor;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads typed values from the monitoring settings.
 */
public class Settings {

    /** A missing key, or a value that is no boolean, gives the default. */
    public static boolean toBooleanValue(Map settings, String key, boolean defaultValue) {
        Object value = settings.get(key);
        if (value == null) {
            return defaultValue;
        }
        // A value that is present but cannot be read as a boolean also gives the default.
        return Cast._boolean(value, defaultValue);
    }

    public static String toStringValue(Map settings, String key, String defaultValue) {
        Object value = settings.get(key);
        return value == null ? defaultValue : value.toString();
    }

    /** A number setting; a missing or non-numeric value gives the default. */
    public static long toLongValue(Map settings, String key, long defaultValue) {
        Object value = settings.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The cast cuts toward zero, so 2.9 gives 2 and -2.9 gives -2. Values beyond the long
            // range give Long.MAX_VALUE or Long.MIN_VALUE.
            return (long) Cast._double(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * The comma-separated list under the key, each entry trimmed, empty entries and repeats left
     * out (in their first order).
     */
    public static String[] toUniqueStrings(Map settings, String key, String defaultValue) {
        String list = toStringValue(settings, key, defaultValue);
        Set unique = new LinkedHashSet();
        // Null only when the key is missing and the default is null as well. The result is then an
        // empty array.
        if (list != null) {
            // Example: " a, b,,a " gives {"a", "b"}. Trimming and the length test drop blanks, and
            // the set drops the second "a".
            String[] parts = list.split(",");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.length() > 0) {
                    unique.add(part);
                }
            }
        }
        return (String[]) unique.toArray(new String[unique.size()]);
    }

    /** The strings as one comma-separated list, the form toUniqueStrings reads. */
    public static Object toStringList(String[] includeList) {
        StringBuilder list = new StringBuilder();
        // A null array gives "". An entry that itself holds a comma reads back as two entries.
        for (int i = 0; includeList != null && i < includeList.length; i++) {
            if (i > 0) {
                list.append(',');
            }
            list.append(includeList[i]);
        }
        return list.toString();
    }

    /** The general settings the monitor reads, each with its default. */
    public static Map getGeneralSettingsKeys() {
        Struct keys = new Struct();
        keys.put("monitoringenabled", Boolean.FALSE);
        keys.put("memorymonitoringenabled", Boolean.FALSE);
        keys.put("profilingenabled", Boolean.FALSE);
        keys.put("ismonitoringserverenabled", Boolean.FALSE);
        keys.put("includecfadmin", Boolean.FALSE);
        keys.put("webserverurl", "");
        keys.put("includemonitortemplatepaths", "");
        keys.put("excludemonitortemplatepaths", "");
        keys.put("includeprofilingtemplatepaths", "");
        keys.put("excludeprofilingtemplatepaths", "");
        // A Double, which toLongValue reads back cut to a whole number.
        keys.put("maxreportrecords", Double.valueOf(100));
        keys.put("mailserverpassword", "");
        return keys;
    }
}
