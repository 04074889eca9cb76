package coldfusion.compiler;

import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.NeoException;
import coldfusion.util.RuntimeWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a built-in function: the public method of CFPage (or its page class) of that name, its
 * case ignored, with as many parameters as there are arguments; among several, the one whose
 * parameter types the arguments fit best. The arguments are converted with Cast.
 */
final class BuiltinFunctions {

    private BuiltinFunctions() {
    }

    /** No built-in function has the name. */
    static class UnknownFunctionException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        UnknownFunctionException(String name) {
            // The message reads as if an undefined variable were used, e.g. "Variable FOO is
            // undefined."
            msg = "Variable " + name.toUpperCase() + " is undefined.";
        }
    }

    /** The function exists but takes no such number or kinds of arguments. */
    static class FunctionArgumentsException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        FunctionArgumentsException(String name, int count) {
            // e.g. count 1 gives "1 argument", count 2 gives "2 arguments".
            msg = "Parameter validation error for the " + name.toUpperCase() + " function: it does not take "
                    + count + " argument" + (count == 1 ? "" : "s") + " of these types.";
        }
    }

    /** The methods of each page class by upper-case name. */
    private static final Map<Class, Map<String, List<Method>>> methodsByClass = new HashMap<Class, Map<String, List<Method>>>();

    /**
     * Built once per page class under the lock, so concurrent first calls do not fill the same
     * HashMap at once.
     */
    private static synchronized Map<String, List<Method>> methods(Class pageClass) {
        Map<String, List<Method>> byName = methodsByClass.get(pageClass);
        if (byName == null) {
            byName = new HashMap<String, List<Method>>();
            Method[] all = pageClass.getMethods();
            for (int i = 0; i < all.length; i++) {
                // Only methods that CfJspPage or its subclasses declare count, so Object's methods
                // such as wait are not functions.
                if (!CfJspPage.class.isAssignableFrom(all[i].getDeclaringClass())) {
                    continue;
                }
                String key = all[i].getName().toUpperCase();
                List<Method> list = byName.get(key);
                if (list == null) {
                    list = new ArrayList<Method>();
                    byName.put(key, list);
                }
                // Overloads share one list under the upper-case name.
                list.add(all[i]);
            }
            methodsByClass.put(pageClass, byName);
        }
        return byName;
    }

    /** True if the page has a built-in function of this name. */
    static boolean exists(CFPage page, String name) {
        // Case ignored: "len" and "LEN" name the same function.
        return methods(page.getClass()).containsKey(name.toUpperCase());
    }

    /** The place of the first date parameter of the function's methods of count parameters; 0 if none has one. */
    static int dateParameter(CFPage page, String name, int count) {
        // For a name that exists only; an unknown name has no list here.
        for (Method m : methods(page.getClass()).get(name.toUpperCase())) {
            Class[] types = m.getParameterTypes();
            // The loop condition skips methods with another parameter count. 0 means both "first
            // parameter" and "none".
            for (int i = 0; types.length == count && i < count; i++) {
                if (types[i] == Date.class) {
                    return i;
                }
            }
        }
        return 0;
    }

    static Object call(CFPage page, String name, Object[] args) throws Throwable {
        List<Method> candidates = methods(page.getClass()).get(name.toUpperCase());
        // Unknown names are reported as undefined variables.
        if (candidates == null) {
            throw new UnknownFunctionException(name);
        }
        Method best = null;
        int bestScore = -1;
        for (Method m : candidates) {
            Class[] types = m.getParameterTypes();
            // Only an exact parameter count qualifies; there are no optional parameters here.
            if (types.length != args.length) {
                continue;
            }
            int score = 0;
            // Once an argument does not fit, score is -1 and the loop stops.
            for (int i = 0; i < types.length && score >= 0; i++) {
                int fit = fit(types[i], args[i]);
                // e.g. (String, double) with "a" and 2.0 scores 3 + 2 = 5.
                score = fit < 0 ? -1 : score + fit;
            }
            // Strictly greater: a method scoring -1 never wins, and on a tie the first method seen
            // stays; getMethods returns them in no fixed order.
            if (score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        // Either no method has this many parameters, or none fits every argument.
        if (best == null) {
            throw new FunctionArgumentsException(name, args.length);
        }
        Class[] types = best.getParameterTypes();
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(types[i], args[i]);
        }
        try {
            // A static method is invoked without the page.
            return best.invoke(Modifier.isStatic(best.getModifiers()) ? null : page, converted);
        } catch (InvocationTargetException e) {
            // A function's own error that it carried out in a RuntimeWrapper comes out as itself.
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeWrapper && t.getCause() instanceof NeoException ? t.getCause() : t;
        }
    }

    /**
     * How well a value fits a parameter type: 3 an instance of it, 2 a number or boolean for a
     * primitive of its kind, 1 a value Cast may convert, -1 none.
     */
    private static int fit(Class type, Object value) {
        // null fits any reference type weakly, but no primitive.
        if (value == null) {
            return type.isPrimitive() ? -1 : 1;
        }
        if (type == Object.class) {
            // Object takes anything, but scores below an exact instance, so a typed overload wins.
            return 2;
        }
        if (type.isInstance(value)) {
            return 3;
        }
        if (type == boolean.class) {
            // A non-Boolean fits only when internalIsBoolean accepts it.
            return value instanceof Boolean ? 3 : CfJspPage.internalIsBoolean(value) ? 1 : -1;
        }
        if (type.isPrimitive()) {
            // Any Number scores 2 for any primitive, char and int as well as double, so width does
            // not separate overloads.
            if (value instanceof Number) {
                return 2;
            }
            if (type == char.class) {
                // char takes only a one-character string, e.g. "x".
                return value instanceof String && ((String) value).length() == 1 ? 2 : -1;
            }
            return CfJspPage.internalIsNumeric(value) || value instanceof Boolean ? 1 : -1;
        }
        if (type == String.class) {
            // Structs, arrays and Java arrays do not fit a String; any other value may.
            return value instanceof Map || value instanceof List || value instanceof Object[] ? -1 : 1;
        }
        if (type == Double.class || type == BigDecimal.class) {
            return CfJspPage.internalIsNumeric(value) ? 1 : -1;
        }
        if (type == Date.class) {
            // Any string scores 1 for Date; whether it can be read as one shows only in
            // Cast._Date.
            return CfJspPage.internalIsNumericDate(value) || value instanceof String ? 1 : -1;
        }
        if (type == Array.class || type == List.class) {
            return value instanceof List || value instanceof Object[] ? 1 : -1;
        }
        if (type == Map.class) {
            return value instanceof Map ? 1 : -1;
        }
        if (type == byte[].class) {
            return value instanceof String ? 1 : -1;
        }
        // Any other type fits only by instance, which is tested above.
        return -1;
    }

    /** The argument converted with Cast to the parameter type. */
    static Object convert(Class type, Object value) {
        // null, Object parameters and values already of the type pass unchanged.
        if (value == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return Cast._String(value);
        }
        if (type == int.class || type == Integer.class) {
            return Cast._int(value);
        }
        if (type == double.class || type == Double.class) {
            return Cast._double(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Cast._boolean(value);
        }
        if (type == long.class || type == Long.class) {
            return Cast._long(value);
        }
        if (type == float.class || type == Float.class) {
            // float goes through double and is narrowed by the cast.
            return (float) Cast._double(value);
        }
        if (type == short.class || type == Short.class) {
            return Cast._short(value);
        }
        if (type == byte.class || type == Byte.class) {
            return Cast._byte(value);
        }
        if (type == char.class || type == Character.class) {
            return Cast._char(value);
        }
        if (type == BigDecimal.class) {
            return Cast._BigDecimal(value);
        }
        if (type == Date.class) {
            return Cast._Date(value);
        }
        if (type == Array.class) {
            return Cast._Array(value);
        }
        if (type == List.class) {
            return Cast._List(value);
        }
        if (type == Map.class) {
            return Cast._Map(value);
        }
        if (type == byte[].class) {
            return Cast._Binary(value);
        }
        // Other types pass unchanged.
        return value;
    }
}
