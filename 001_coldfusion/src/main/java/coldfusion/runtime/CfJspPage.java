package coldfusion.runtime;

import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.xml.XmlNodeList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.Tag;

/**
 * Base of every compiled CFML page: the page's context, the tag that included it and its
 * component import list, with the helpers the page code and the built-in functions call.
 */
public abstract class CfJspPage implements Cloneable {

    public NeoPageContext pageContext;

    /** The tag that runs this page (cfinclude, cfmodule...); null for the request's base page. */
    public Tag parent;

    public List importList;
    /** The folders of the tag libraries imported with cfimport, by prefix in upper case. */
    public Map tagLibraries;

    /** The path of the template file this page runs. */
    protected String pagePath;

    /** cfparam found no value and was given no default. */
    public static class MissingParameterException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public MissingParameterException(String name) {
            msg = "The required parameter '" + name + "' was not provided.";
        }
    }

    /** A key or index is applied to a value that is neither a struct nor an array. */
    public static class NotContainerException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public NotContainerException(String key) {
            msg = "You have attempted to dereference a scalar variable as a struct or array with key " + key + ".";
        }
    }

    /**
     * The parts of a name as written: "a.b[1]['c']" gives "a", "b" and the bracket contents
     * ("[1]", "['c']") as one-element arrays holding the expression text.
     */
    private static List splitName(String name) {
        // Dots separate names and empty pieces are skipped, so "a..b" gives "a" and "b". Each
        // plain name is trimmed.
        List parts = new ArrayList();
        int i = 0;
        int n = name.length();
        StringBuilder id = new StringBuilder();
        while (i < n) {
            char c = name.charAt(i);
            if (c == '.') {
                if (id.length() > 0) {
                    parts.add(id.toString().trim());
                    id.setLength(0);
                }
                i++;
            } else if (c == '[') {
                if (id.length() > 0) {
                    parts.add(id.toString().trim());
                    id.setLength(0);
                }
                // The loop starts on the opening bracket, which brings depth to 1. Nested brackets
                // must balance, so "a[b[1]]" gives the one part "b[1]".
                int depth = 0;
                int start = i + 1;
                char quote = 0;
                for (; i < n; i++) {
                    char d = name.charAt(i);
                    // Brackets inside quotes don't count, so a["x]"] gives the part "x]" with its
                    // quotes.
                    if (quote != 0) {
                        if (d == quote) {
                            quote = 0;
                        }
                    } else if (d == '"' || d == '\'') {
                        quote = d;
                    } else if (d == '[') {
                        depth++;
                    } else if (d == ']' && --depth == 0) {
                        break;
                    }
                }
                // The name ran out before the bracket closed.
                if (i >= n) {
                    throw new CFPage.InvalidVariableNameException(name, "");
                }
                // A one-element array marks the part as an expression, so partKey tells it apart
                // from a plain key.
                parts.add(new String[] { name.substring(start, i).trim() });
                // Steps past the closing bracket.
                i++;
            } else {
                id.append(c);
                i++;
            }
        }
        if (id.length() > 0) {
            parts.add(id.toString().trim());
        }
        // A name has to start with a plain identifier, so "" and "[1]" are rejected.
        if (parts.isEmpty() || !(parts.get(0) instanceof String)) {
            throw new CFPage.InvalidVariableNameException(name, "");
        }
        return parts;
    }

    /** The key or index a part of a name stands for; a bracket's expression is evaluated. */
    private Object partKey(Object part) {
        if (part instanceof String) {
            return part;
        }
        String expr = ((String[]) part)[0];
        int len = expr.length();
        // Taken as a literal only when the opening quote appears nowhere else. "'a'" gives a,
        // while "'a' & 'b'" is evaluated.
        if (len >= 2 && (expr.charAt(0) == '"' || expr.charAt(0) == '\'') && expr.charAt(len - 1) == expr.charAt(0)
                && expr.indexOf(expr.charAt(0), 1) == len - 1) {
            return expr.substring(1, len - 1);
        }
        // Digits stay a string; list lookups convert them with Cast._int.
        if (expr.matches("\\d+")) {
            return expr;
        }
        try {
            // Evaluated in this page, so this must be a CFPage. The result is used as text.
            return Cast._String(ExprClassLoader.evaluate(expr, (CFPage) this));
        } catch (ParseException e) {
            throw new CFPage.InvalidVariableNameException(expr, "");
        }
    }

    /** The element key of a struct or (1-based) index of an array; null when it has none. */
    public static Object _getElement(Object container, Object key) {
        if (container instanceof XmlNodeList) {
            return ((XmlNodeList) container).get(key.toString());
        }
        if (container instanceof ArgumentCollection && key instanceof Number) {
            // arguments[n]: the nth argument, named or not
            return ((ArgumentCollection) container).get(Cast._int(key) - 1);
        }
        if (container instanceof Map) {
            return NeoPageContext.getKey((Map) container, Cast._String(key));
        }
        if (container instanceof List) {
            List list = (List) container;
            int index = Cast._int(key);
            // An index outside 1..size gives null rather than an error. _get then reports the
            // variable as undefined.
            return index >= 1 && index <= list.size() ? list.get(index - 1) : null;
        }
        if (container instanceof QueryTable) {
            return QueryFunction.getElement((QueryTable) container, key.toString());
        }
        if (container instanceof coldfusion.runtime.java.JavaProxy) {
            return ((coldfusion.runtime.java.JavaProxy) container).getField(key.toString());
        }
        throw new NotContainerException(key.toString());
    }

    public static void _setElement(Object container, Object key, Object value) {
        if (container instanceof XmlNodeList) {
            ((XmlNodeList) container).put(key.toString(), value);
        } else if (container instanceof Map) {
            ((Map) container).put(Cast._String(key), value);
        } else if (container instanceof List) {
            List list = (List) container;
            int index = Cast._int(key);
            if (index < 1) {
                throw new InvalidArrayIndexException(index, list.size());
            }
            // Assigning past the end pads with nulls. Index 5 on a two-element array leaves
            // elements 3 and 4 null.
            while (list.size() < index) {
                list.add(null);
            }
            list.set(index - 1, value);
        } else {
            throw new NotContainerException(key.toString());
        }
    }

    /** A copy of this page running in pageContext: a call of a component's method has its own. */
    public CfJspPage copy(NeoPageContext pageContext) {
        try {
            // The clone is shallow, so parent, importList and the other fields are shared with
            // this page. The class is Cloneable, so the catch below is not expected to run.
            CfJspPage p = (CfJspPage) clone();
            p.pageContext = pageContext;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The path of this page's template file. */
    public String getPagePath() {
        return pagePath;
    }

    /** The value of a variable given by its name as written, e.g. "a.b[1]". */
    public Object _get(String name) {
        List parts = splitName(name);
        String first = (String) parts.get(0);
        // Only the first part is resolved through the scopes; the rest are element lookups.
        Object value = pageContext.SymTab_resolveSplitName(new String[] { first });
        if (value == null) {
            throw new UndefinedVariableException(first);
        }
        StringBuilder path = new StringBuilder(first);
        for (int i = 1; i < parts.size(); i++) {
            Object key = partKey(parts.get(i));
            Object next = _getElement(value, key);
            if (next == null) {
                // The path in the message joins every part with dots, including bracket parts.
                throw new UndefinedVariableException(path + "." + key);
            }
            path.append('.').append(key);
            value = next;
        }
        return value;
    }

    public Object _get(Variable var) {
        if (var.value == null) {
            throw new UndefinedVariableException(var.name);
        }
        return var.value;
    }

    /** Sets a variable given by its name as written, e.g. "a.b[1]". */
    public void _set(String name, Object value) {
        List parts = splitName(name);
        String first = (String) parts.get(0);
        // The first part is taken as a scope only when more parts follow and getScope gives a
        // container for it. Otherwise the whole name starts in the variables scope.
        Object container = parts.size() > 1 ? pageContext.getScope(first) : null;
        int i = 1;
        if (container == null) {
            container = pageContext.getVariableScope();
            i = 0;
        }
        for (; i < parts.size() - 1; i++) {
            Object key = partKey(parts.get(i));
            Object next = _getElement(container, key);
            // A missing or simple intermediate value is replaced by a new Struct. If a.b is 5,
            // setting a.b.c makes b a struct.
            if (!(next instanceof Map) && !(next instanceof List) && !(next instanceof XmlNodeList)) {
                next = new Struct();
                _setElement(container, key, next);
            }
            container = next;
        }
        _setElement(container, partKey(parts.get(parts.size() - 1)), value);
    }

    public boolean _isDefined(Variable var) {
        return var.value != null;
    }

    /** The value to store when an array is assigned: arrays are assigned by copy. */
    public Object _arrayAssign(Object value) {
        if (value instanceof Array) {
            return ((Array) value).clone();
        }
        return value;
    }

    /** A one-row query or one-element value read as its single (scalar) value. */
    public Object _autoscalarize(Object value) {
        if (value instanceof QueryTable) {
            QueryTable q = (QueryTable) value;
            if (q.getRecordCount() == 1 && q.getColumnList().length == 1) {
                return q.getField(1, 1);
            }
        }
        return value;
    }

    /** The bytes of a string in the named character encoding. */
    public byte[] _Binary(String s, String encoding) {
        try {
            // An unknown encoding name is reported as EncodingException.
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new EncodingException(encoding);
        }
    }

    /** The name of the template a tag runs (a custom tag's name), or null for other tags. */
    public String _templateName(Tag tag) {
        return tag instanceof CustomTag ? ((CustomTag) tag).getTagPublicName() : null;
    }

    /** Calls the method methodName of a component or Java object with named arguments. */
    public Object _invoke(Object object, String methodName, Map args) throws Throwable {
        if (object instanceof TemplateProxy) {
            return publicMethod((TemplateProxy) object, methodName) ? ((TemplateProxy) object).invoke(methodName, args, pageContext)
                    : missingMethod((TemplateProxy) object, methodName, args);
        }
        return _invokeUDF(member(object, methodName), methodName, (CFPage) this, args);
    }

    /** The function stored under methodName in a struct. */
    private static Object member(Object object, String methodName) {
        // Only a struct's value under methodName is looked up. Anything else, or a missing key,
        // gives the not-found error.
        Object m = object instanceof Map ? NeoPageContext.getKey((Map) object, methodName) : null;
        if (m == null) {
            throw new CustomException("Application", "The method " + methodName + " was not found.", null, null, null);
        }
        return m;
    }

    /** Calls the method methodName of a component or Java object with positional arguments. */
    public Object _invoke(Object object, String methodName, Object[] args) throws Throwable {
        if (object instanceof TemplateProxy) {
            return publicMethod((TemplateProxy) object, methodName) ? ((TemplateProxy) object).invoke(methodName, args, pageContext)
                    : missingMethod((TemplateProxy) object, methodName, args);
        }
        return _invokeUDF(member(object, methodName), methodName, (CFPage) this, args);
    }

    /** True for a method of the component that a caller may call (not private), as c.name(args) has. */
    private static boolean publicMethod(TemplateProxy c, String methodName) {
        return NeoPageContext.getKey(c, methodName) instanceof UDFMethod;
    }

    /**
     * A method name the component doesn't have (or keeps private), for c.name(args), cfinvoke and invoke: the component's
     * onMissingMethod with the name and the arguments as a struct (positional ones under 1, 2...), else the error of a
     * method not found.
     */
    public Object missingMethod(TemplateProxy c, String methodName, Object args) throws Throwable {
        // Without onMissingMethod, the error names the component.
        if (c.resolveMethod("onMissingMethod") == null) {
            throw new CustomException("Application", "The method " + methodName + " was not found in component "
                    + c.getCfcFullyQualifiedName() + ".", null, null, null);
        }
        Map missingArgs = new Struct();
        // The instanceof test in the condition skips named arguments. Positional ones go under
        // "1", "2"...
        for (int i = 0; args instanceof Object[] && i < ((Object[]) args).length; i++) {
            missingArgs.put(String.valueOf(i + 1), ((Object[]) args)[i]);
        }
        if (args instanceof Map) {
            missingArgs.putAll((Map) args);
        }
        // onMissingMethod is called with two positional arguments: the name and the struct.
        return c.invoke("onMissingMethod", new Object[] { methodName, missingArgs }, pageContext);
    }

    /** Calls a user-defined function (a UDFMethod) from page with named arguments. */
    public static Object _invokeUDF(Object udf, String methodName, CFPage page, Map args) throws Throwable {
        return udf(udf, methodName).invoke(null, methodName, page, args);
    }

    private static UDFMethod udf(Object udf, String methodName) {
        if (!(udf instanceof UDFMethod)) {
            // A value under the name that is no function is reported as an undefined variable of
            // that name.
            throw new UndefinedVariableException(methodName);
        }
        return (UDFMethod) udf;
    }

    /** Calls a user-defined function (a UDFMethod) from page with positional arguments. */
    public static Object _invokeUDF(Object udf, String methodName, CFPage page, Object[] args) throws Throwable {
        return udf(udf, methodName).invoke(null, methodName, page, args);
    }

    /** cfparam of a one-part name: sets var to defaultValue when it is not defined. */
    public static void checkSimpleParameter(Variable var, Object defaultValue) {
        if (var.value == null) {
            // A null defaultValue means none was given.
            if (defaultValue == null) {
                throw new MissingParameterException(var.name);
            }
            var.set(defaultValue);
        }
    }

    /**
     * cfparam of a two-part name: sets key of the struct var (name is the full name, for errors)
     * to defaultValue when it is not defined.
     */
    public static void checkSimpleParameter(Variable var, String key, String name, Object defaultValue) {
        if (var.value == null) {
            if (defaultValue == null) {
                throw new MissingParameterException(name);
            }
            // An undefined variable first becomes an empty struct. An existing non-struct value
            // makes Cast._Map throw ValueConversionException.
            var.set(new Struct());
        }
        Map map = Cast._Map(var.value);
        if (NeoPageContext.getKey(map, key) == null) {
            if (defaultValue == null) {
                throw new MissingParameterException(name);
            }
            map.put(key, defaultValue);
        }
    }

    /** cfparam of a name computed at run time, on page. */
    public static void _checkParam(String name, Object defaultValue, CFPage page) {
        if (page.pageContext.findAttribute(name) == null) {
            if (defaultValue == null) {
                throw new MissingParameterException(name);
            }
            // _set creates any missing structs along the name.
            page._set(name, defaultValue);
        }
    }

    /** A boolean, a number, or a string that Cast reads as one (yes, no, true, false, a number). */
    public static boolean internalIsBoolean(Object value) {
        // Every Number counts, whatever its value.
        if (value instanceof Boolean || value instanceof Number)
            return true;
        if (!(value instanceof String))
            return false;
        try {
            // For a String, _boolean either returns or throws the string exception, so only that
            // one is caught.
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
        // Booleans are excluded, though _double reads true as 1.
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
        // Any numeric value counts: "5" is day 5, which is 4 January 1900.
        return value instanceof java.util.Date || internalIsNumeric(value);
    }
}
