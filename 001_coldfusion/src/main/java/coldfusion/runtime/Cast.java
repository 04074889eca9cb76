package coldfusion.runtime;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Conversions of CFML values to the Java types the functions and tags take.
 */
public final class Cast {

    private Cast() {
    }

    /** A value is neither a boolean nor a number. */
    public static class BooleanConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;
    }

    /** A string is not one of the boolean spellings nor a number. */
    public static class BooleanStringConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;
    }

    /** A value cannot be read as a number. */
    public static class NumberConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public String value;

        public NumberConversionException(String value) {
            this.value = value;
        }
    }

    public static Array _Array(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal _BigDecimal(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] _Binary(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Date _Date(Object o) {
        if (o instanceof Date)
            return (Date) o;
        if (o instanceof Number)
            return numberToDate(((Number) o).doubleValue());
        if (o instanceof String) {
            String s = ((String) o).trim();
            try {
                return numberToDate(Double.parseDouble(s));
            } catch (NumberFormatException e) {
                return coldfusion.util.DateUtils.parseDateTime(s);
            }
        }
        throw new IllegalDateArgumentException(String.valueOf(o));
    }

    public static List _List(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map _Map(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String _String(Object o) {
        if (o == null)
            return "";
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
        }
        return o.toString();
    }

    public static org.w3c.dom.Node _Xml(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean _boolean(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean _boolean(Object o, boolean defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte _byte(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static char _char(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double _double(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? 1 : 0;
        if (o instanceof Date) {
            // Days since 30 December 1899 in the date's own zone, the time of day as the fraction.
            Date date = (Date) o;
            java.util.TimeZone zone = date instanceof OleDateTime
                    ? ((OleDateTime) date).getCalendar().getTimeZone() : java.util.TimeZone.getDefault();
            java.time.ZonedDateTime z = date.toInstant().atZone(zone.toZoneId());
            return z.toLocalDate().toEpochDay() + 25569 + z.toLocalTime().toNanoOfDay() / 86400e9;
        }
        String s = _String(o).trim();
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true"))
            return 1;
        if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false"))
            return 0;
        try {
            if (s.length() > 0 && !Character.isLetter(s.charAt(s.length() - 1)))
                return Double.parseDouble(s);
        } catch (NumberFormatException e) {
        }
        throw new NumberConversionException(s);
    }

    public static int _int(Object o) {
        return (int) _double(o);
    }

    public static long _long(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static short _short(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object toJavaArray(String type, List list) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The date of a day count since 30 December 1899 (the fraction is the time of day), in the default zone. */
    private static Date numberToDate(double days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(1899, 11, 30);
        double whole = Math.floor(days);
        c.add(java.util.Calendar.DATE, (int) whole);
        c.add(java.util.Calendar.MILLISECOND, (int) Math.round((days - whole) * 86400000));
        return new OleDateTime(c.getTime());
    }
}
