package coldfusion.server;

import java.util.Locale;

/**
 * Number formatting for NumberFormat and LSNumberFormat.
 */
public class NumberFormatter {

    public static String format(Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String format(Object value, Locale locale) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String format(double value, String mask) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isNumeric(Object value, String locale) {
        throw new UnsupportedOperationException("not written yet");
    }
}
