package coldfusion.runtime;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.Tag;

/**
 * Base of every compiled CFML page: the page's context, the tag that included it and its
 * component import list, with the helpers the page code and the built-in functions call.
 */
public abstract class CfJspPage {

    public NeoPageContext pageContext;

    /** The tag that runs this page (cfinclude, cfmodule...); null for the request's base page. */
    public Tag parent;

    public List importList;

    /** The path of this page's template file. */
    public String getPagePath() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The value of a variable given by its name as written, e.g. "a.b[1]". */
    public Object _get(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object _get(Variable var) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets a variable given by its name as written, e.g. "a.b[1]". */
    public void _set(String name, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean _isDefined(Variable var) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The value to store when an array is assigned: arrays are assigned by copy. */
    public Object _arrayAssign(Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A one-row query or one-element value read as its single (scalar) value. */
    public Object _autoscalarize(Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The bytes of a string in the named character encoding. */
    public byte[] _Binary(String s, String encoding) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The name of the template a tag runs (a custom tag's name), or null for other tags. */
    public String _templateName(Tag tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Calls the method methodName of a component or Java object with named arguments. */
    public Object _invoke(Object object, String methodName, Map args) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Calls the method methodName of a component or Java object with positional arguments. */
    public Object _invoke(Object object, String methodName, Object[] args) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Calls a user-defined function (a UDFMethod) from page with named arguments. */
    public static Object _invokeUDF(Object udf, String methodName, CFPage page, Map args) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Calls a user-defined function (a UDFMethod) from page with positional arguments. */
    public static Object _invokeUDF(Object udf, String methodName, CFPage page, Object[] args) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }

    /** cfparam of a one-part name: sets var to defaultValue when it is not defined. */
    public static void checkSimpleParameter(Variable var, Object defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * cfparam of a two-part name: sets key of the struct var (name is the full name, for errors)
     * to defaultValue when it is not defined.
     */
    public static void checkSimpleParameter(Variable var, String key, String name, Object defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** cfparam of a name computed at run time, on page. */
    public static void _checkParam(String name, Object defaultValue, CFPage page) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A boolean, a number, or a string that Cast reads as one (yes, no, true, false, a number). */
    public static boolean internalIsBoolean(Object value) {
        if (value instanceof Boolean || value instanceof Number)
            return true;
        if (!(value instanceof String))
            return false;
        try {
            Cast._boolean(value);
            return true;
        } catch (Cast.BooleanStringConversionException e) {
            return false;
        }
    }

    /** A number, or a string (or character) written as a CFML number; booleans are not. */
    public static boolean internalIsNumeric(Object value) {
        if (value instanceof Number)
            return true;
        if (!(value instanceof String || value instanceof Character))
            return false;
        try {
            CFDouble.parseDouble(value.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A date, or a number that stands for one (a CFML numeric date). */
    public static boolean internalIsNumericDate(Object value) {
        return value instanceof java.util.Date || internalIsNumeric(value);
    }
}
