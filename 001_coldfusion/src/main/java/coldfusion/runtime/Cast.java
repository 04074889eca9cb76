package coldfusion.runtime;

import coldfusion.util.DateUtils;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Conversions of CFML values to the Java types the functions and tags take.
 */
public final class Cast {

    /**
     * Only static members; no instances are made.
     */
    private Cast() {
    }

    /** A value is neither a boolean nor a number. */
    public static class BooleanConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public BooleanConversionException() {
            msg = "The value cannot be converted to a boolean.";
        }
    }

    /** A string is not one of the boolean spellings nor a number. */
    public static class BooleanStringConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public BooleanStringConversionException() {
            msg = "The string cannot be converted to a boolean.";
        }
    }

    /** A value cannot be read as a number. */
    public static class NumberConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public String value;

        public NumberConversionException(String value) {
            this.value = value;
            msg = "The value " + value + " cannot be converted to a number.";
        }
    }

    /** A value cannot be had as the type named (string, struct, array, binary, xml). */
    public static class ValueConversionException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public String value;
        public String type;

        public ValueConversionException(Object value, String type) {
            // Structs, arrays and Java arrays are named by their class, so the message never
            // prints their whole contents.
            this.value = value == null ? "null" : isComplex(value) ? value.getClass().getName() : value.toString();
            this.type = type;
            msg = "The value " + this.value + " cannot be converted to " + type + ".";
        }
    }

    /** Days from the CFML date epoch (30 December 1899) to the Java epoch. */
    private static final double EPOCH_DAYS = 25569;
    private static final double DAY_MILLIS = 86400000d;

    private static boolean isComplex(Object o) {
        return o instanceof Map || o instanceof Collection || o.getClass().isArray();
    }

    /**
     * A date as a CFML numeric date: days since 30 December 1899 in the date's own zone, the time
     * of day as the fraction.
     */
    private static double numericDate(Date d) {
        // An OleDateTime is read in its own calendar's zone and any other Date in the default
        // zone, so the same instant can give different day counts.
        TimeZone zone = d instanceof OleDateTime
                ? ((OleDateTime) d).getCalendar().getTimeZone() : TimeZone.getDefault();
        ZonedDateTime z = d.toInstant().atZone(zone.toZoneId());
        // Nanoseconds over nanoseconds per day give the fraction. 1 January 1970 at noon is epoch
        // day 0 + 25569 + 0.5 = 25569.5.
        return z.toLocalDate().toEpochDay() + EPOCH_DAYS + z.toLocalTime().toNanoOfDay() / (DAY_MILLIS * 1e6);
    }

    /**
     * The date of a day count since 30 December 1899 (the fraction is the time of day), in the
     * default zone.
     */
    private static Date numberToDate(double days) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time so the base is midnight. Month 11 is December because
        // Calendar months count from 0.
        c.clear();
        c.set(1899, 11, 30);
        // floor keeps the fraction in 0..1 for negative counts too. -0.25 gives whole -1 and
        // fraction 0.75, which is 29 December 1899 at 18:00.
        double whole = Math.floor(days);
        c.add(Calendar.DATE, (int) whole);
        // The fraction is rounded to whole milliseconds. 0.5 gives 43200000 ms, which is noon.
        c.add(Calendar.MILLISECOND, (int) Math.round((days - whole) * DAY_MILLIS));
        return new OleDateTime(c.getTime());
    }

    public static Array _Array(Object o) {
        if (o instanceof Array)
            return (Array) o;
        List list = _List(o);
        Array result = new Array(1, list.size());
        result.addAll(list);
        return result;
    }

    /**
     * Whole-number types are converted exactly, and numeric strings keep their digits as written.
     * Anything else goes through _double.
     */
    public static BigDecimal _BigDecimal(Object o) {
        if (o instanceof BigDecimal)
            return (BigDecimal) o;
        if (o instanceof BigInteger)
            return new BigDecimal((BigInteger) o);
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
            return BigDecimal.valueOf(((Number) o).longValue());
        if (o instanceof String) {
            String s = ((String) o).trim();
            try {
                // parseDouble decides whether the string is a CFML number. A NumberFormatException
                // from either parse falls through to _double below.
                CFDouble.parseDouble(s);
                return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
            } catch (NumberFormatException e) {
                // a boolean word or a date, read as a double below
            }
        }
        // valueOf(double) goes through Double.toString, so 0.1 gives 0.1 rather than its full
        // binary expansion.
        return BigDecimal.valueOf(_double(o));
    }

    /** Binary data as it is, or a Base64 string decoded. */
    public static byte[] _Binary(Object o) {
        if (o instanceof byte[])
            return (byte[]) o;
        if (o instanceof String) {
            try {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet, so wrapped Base64 text decodes.
                return Base64.getMimeDecoder().decode((String) o);
            } catch (IllegalArgumentException e) {
                // not Base64
            }
        }
        // null ends here too, with the value text "null".
        throw new ValueConversionException(o, "binary");
    }

    /**
     * A date, a CFML numeric date (a number or numeric string), or a string in one of the date
     * forms DateUtils reads.
     */
    public static Date _Date(Object o) {
        if (o instanceof Date)
            return (Date) o;
        // Any number is a day count, so 1 is 31 December 1899.
        if (o instanceof Number)
            return numberToDate(((Number) o).doubleValue());
        if (o instanceof String) {
            String s = ((String) o).trim();
            try {
                // The numeric string is tried first, so "45000" is a day count and never a date
                // form.
                return numberToDate(CFDouble.parseDouble(s));
            } catch (NumberFormatException e) {
                return DateUtils.parseDateTime(s);
            }
        }
        throw new IllegalDateArgumentException(String.valueOf(o));
    }

    /** A list as it is; a Java array as a list of its elements; XML nodes (doc.a.b) as a list of each node. */
    public static List _List(Object o) {
        if (o instanceof List)
            return (List) o;
        if (o instanceof XmlNodeList) {
            XmlNodeList nodes = (XmlNodeList) o;
            Array result = new Array(1, nodes.size());
            for (int i = 0; i < nodes.size(); i++)
                result.add(new XmlNodeList(nodes.getNode(i), nodes.isCaseSensitive));
            return result;
        }
        // Arrays.asList is a view of the array. Writes go through to it and its size is fixed.
        if (o instanceof Object[])
            return Arrays.asList((Object[]) o);
        // Primitive arrays are boxed element by element into a new Array.
        if (o != null && o.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(o);
            Array result = new Array(1, length);
            for (int i = 0; i < length; i++)
                result.add(java.lang.reflect.Array.get(o, i));
            return result;
        }
        // null also ends here.
        throw new ValueConversionException(o, "array");
    }

    public static Map _Map(Object o) {
        if (o instanceof Map)
            return (Map) o;
        throw new ValueConversionException(o, "struct");
    }

    /**
     * The text of a simple value: null is empty, booleans are YES and NO, whole numbers have no
     * decimals and other numbers at most 12 significant digits, dates their ODBC form.
     */
    public static String _String(Object o) {
        if (o == null)
            return "";
        if (o instanceof String)
            return (String) o;
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? "YES" : "NO";
        // A float is widened to double first, so 0.1f prints as 0.10000000149.
        if (o instanceof Double || o instanceof Float)
            return toString(((Number) o).doubleValue());
        // Printed without an exponent and not rounded to 12 digits.
        if (o instanceof BigDecimal)
            return ((BigDecimal) o).toPlainString();
        // Other Dates are wrapped so every date prints in the same form.
        if (o instanceof Date)
            return (o instanceof OleDateTime ? o : new OleDateTime((Date) o)).toString();
        if (isComplex(o))
            throw new ValueConversionException(o, "string");
        return o.toString();
    }

    private static String toString(double d) {
        // NaN fails the equality and infinities fail the bound, so both reach the next check. 3.0
        // prints as "3" and -0.0 as "0".
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        if (Double.isNaN(d) || Double.isInfinite(d))
            return Double.toString(d);
        // The exact binary value is rounded to 12 significant digits. 0.1 gives 0.100000000000,
        // stripped to 0.1, and 1/3 gives 0.333333333333.
        BigDecimal b = new BigDecimal(d).round(new MathContext(12)).stripTrailingZeros();
        // Outside [1e-6, 1e15) the exponent form is used: 1e20 gives "1E+20" and 1.5e-7 gives
        // "1.5E-7".
        return Math.abs(d) < 1e15 && Math.abs(d) >= 1e-6 ? b.toPlainString() : b.toString();
    }

    /** An XML node as it is, the node of a CFML XML object, or a string parsed as XML. */
    public static org.w3c.dom.Node _Xml(Object o) {
        if (o instanceof org.w3c.dom.Node)
            return (org.w3c.dom.Node) o;
        if (o instanceof XmlNodeList)
            return ((XmlNodeList) o).getFirstNode();
        if (o instanceof String)
            return XmlProcessor.parse((String) o, false).getFirstNode();
        throw new ValueConversionException(o, "xml");
    }

    /**
     * Booleans as they are, numbers true unless zero, and the strings yes, no, true, false (in
     * any case) or a number.
     */
    public static boolean _boolean(Object o) {
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        if (o instanceof Number)
            return ((Number) o).doubleValue() != 0;
        // null is read as the empty string.
        if (o == null || o instanceof String || o instanceof Character) {
            String s = o == null ? "" : o.toString().trim();
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false"))
                return false;
            try {
                // Any nonzero number is true: "2" is true and "0.0" is false.
                return CFDouble.parseDouble(s) != 0;
            } catch (NumberFormatException e) {
                throw new BooleanStringConversionException();
            }
        }
        // Dates, structs and other objects end here. The two-argument overload catches this
        // exception and the string one, and nothing else.
        throw new BooleanConversionException();
    }

    /** As _boolean, with defaultValue for a value that is no boolean. */
    public static boolean _boolean(Object o, boolean defaultValue) {
        try {
            return _boolean(o);
        } catch (BooleanConversionException e) {
            return defaultValue;
        } catch (BooleanStringConversionException e) {
            return defaultValue;
        }
    }

    public static byte _byte(Object o) {
        // Narrowing keeps the low 8 bits: 300 gives 44. _short likewise gives 4464 for 70000.
        return (byte) _long(o);
    }

    /** A one-character string as that character; anything else as a character code. */
    public static char _char(Object o) {
        if (o instanceof Character)
            return ((Character) o).charValue();
        // Only a one-character string is taken as text. "7" gives '7', while "65" is read as code
        // 65, 'A'.
        if (o instanceof String && ((String) o).length() == 1)
            return ((String) o).charAt(0);
        return (char) _int(o);
    }

    /**
     * Numbers as they are, booleans (and the boolean words) as 1 and 0, numeric strings, and
     * dates as CFML numeric dates.
     */
    public static double _double(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? 1 : 0;
        if (o instanceof Date)
            return numericDate((Date) o);
        if (o instanceof String || o instanceof Character) {
            String s = o.toString();
            try {
                return CFDouble.parseDouble(s);
            } catch (NumberFormatException e) {
                String t = s.trim();
                if (t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true"))
                    return 1;
                if (t.equalsIgnoreCase("no") || t.equalsIgnoreCase("false"))
                    return 0;
                throw new NumberConversionException(s);
            }
        }
        // As in ValueConversionException, a complex value is named by its class.
        throw new NumberConversionException(o == null ? "" : isComplex(o) ? o.getClass().getName() : o.toString());
    }

    /** The whole part of the number (fractions are cut off). */
    public static int _int(Object o) {
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        // The cast cuts toward zero: 2.9 gives 2 and -2.9 gives -2. Out-of-range values stop at
        // the int limits, and NaN gives 0.
        return (int) _double(o);
    }

    public static long _long(Object o) {
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
            return ((Number) o).longValue();
        if (o instanceof String) {
            try {
                // Tried first so whole numbers above 2^53 keep every digit. Through a double,
                // 9007199254740993 would become 9007199254740992.
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException e) {
                // not a plain whole number
            }
        }
        return (long) _double(o);
    }

    public static short _short(Object o) {
        return (short) _long(o);
    }

    /**
     * A Java array of the type named (byte, char, short, int, long, float, double, boolean,
     * string, bigdecimal) holding the list's elements converted; JavaCastException for another
     * type.
     */
    public static Object toJavaArray(String type, List list) {
        int n = list.size();
        // The type name is trimmed and case-insensitive. The error message quotes it as given.
        String t = type.trim().toLowerCase();
        Object array;
        if (t.equals("byte"))
            array = new byte[n];
        else if (t.equals("char"))
            array = new char[n];
        else if (t.equals("short"))
            array = new short[n];
        else if (t.equals("int"))
            array = new int[n];
        else if (t.equals("long"))
            array = new long[n];
        else if (t.equals("float"))
            array = new float[n];
        else if (t.equals("double"))
            array = new double[n];
        else if (t.equals("boolean"))
            array = new boolean[n];
        else if (t.equals("string"))
            array = new String[n];
        else if (t.equals("bigdecimal"))
            array = new BigDecimal[n];
        else
            throw new JavaCastException(type + "[]");
        // A conversion error on any element propagates, and no array is returned.
        for (int i = 0; i < n; i++) {
            Object v = list.get(i);
            Object converted;
            if (t.equals("byte"))
                converted = Byte.valueOf(_byte(v));
            else if (t.equals("char"))
                converted = Character.valueOf(_char(v));
            else if (t.equals("short"))
                converted = Short.valueOf(_short(v));
            else if (t.equals("int"))
                converted = Integer.valueOf(_int(v));
            else if (t.equals("long"))
                converted = Long.valueOf(_long(v));
            else if (t.equals("float"))
                converted = Float.valueOf((float) _double(v));
            else if (t.equals("double"))
                converted = Double.valueOf(_double(v));
            else if (t.equals("boolean"))
                converted = Boolean.valueOf(_boolean(v));
            else if (t.equals("string"))
                converted = _String(v);
            else
                converted = _BigDecimal(v);
            // Array.set unboxes the wrapper into a primitive array's element.
            java.lang.reflect.Array.set(array, i, converted);
        }
        return array;
    }
}
