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
        throw new UnsupportedOperationException("not written yet");
    }

    public static List _List(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map _Map(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String _String(Object o) {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public static int _int(Object o) {
        throw new UnsupportedOperationException("not written yet");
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
}
