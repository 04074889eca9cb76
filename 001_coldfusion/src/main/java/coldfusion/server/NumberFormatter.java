package coldfusion.server;

import coldfusion.runtime.Cast;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleMgr;

import java.util.Locale;

/**
 * Number formatting for NumberFormat and LSNumberFormat: the masks of CFLocale.FormatNumber, in
 * English (US) unless a locale is given.
 */
public class NumberFormatter {

    /** The value rounded to a whole number, with grouping: 1234.567 gives 1,235. */
    public static String format(Object value) {
        return format(value, Locale.US);
    }

    public static String format(Object value, Locale locale) {
        // The value is cast with Cast._double first, so text holding a number formats too.
        return CFLocaleMgr.getMgr().getCFLocale(locale).FormatNumber(Cast._double(value), ",");
    }

    public static String format(double value, String mask) {
        return CFLocaleMgr.getMgr().getCFLocale(Locale.US).FormatNumber(value, mask);
    }

    /** True when the value is a number, or a text that is a number written in the named locale. */
    public static boolean isNumeric(Object value, String locale) {
        // A Number passes without any locale lookup.
        if (value instanceof Number)
            return true;
        if (value == null)
            return false;
        CFLocale cflocale = CFLocaleMgr.getMgr().getCFLocale(locale);
        try {
            cflocale.ParseNumber(Cast._String(value));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
