package coldfusion.runtime.java;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A Java class or object made by CreateObject("java", ...): the class, and the instance once one
 * is made. init(...) calls the constructor that fits its arguments; a method of the instance
 * called before init makes the instance with the no-argument constructor; static members need
 * none. CFML arguments are converted to the parameter types of the best-fitting member.
 */
public class JavaProxy implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final Class clazz;
    private Object object;

    public JavaProxy(Class clazz) {
        this.clazz = clazz;
    }

    public JavaProxy(Object object) {
        this.clazz = object.getClass();
        this.object = object;
    }

    public Class getClazz() {
        return clazz;
    }

    public Object getObject() {
        return object;
    }

    /** No public member of the class has the name and fits the arguments. */
    public static class MethodSelectionException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public MethodSelectionException(String name, Class clazz, int count) {
            msg = "The " + name + " method was not found on " + clazz.getName() + ": no form of it takes "
                    + count + " argument" + (count == 1 ? "" : "s") + " of these types.";
        }
    }

    /** Calls method name of target (a JavaProxy or any Java object) with the CFML arguments. */
    public static Object invoke(Object target, String name, Object[] args) throws Throwable {
        // A plain Java object is wrapped for this call only.
        return (target instanceof JavaProxy ? (JavaProxy) target : new JavaProxy(target)).invoke(name, args);
    }

    /** init makes the instance (this proxy is the result); other names call the method. */
    public synchronized Object invoke(String name, Object[] args) throws Throwable {
        try {
            // init matches in any case and replaces any instance already made.
            if (name.equalsIgnoreCase("init")) {
                // A null name matches constructors by argument count and fit only.
                Constructor c = (Constructor) best(clazz.getConstructors(), null, args);
                if (c == null) {
                    throw new MethodSelectionException(name, clazz, args.length);
                }
                object = c.newInstance(convert(c.getParameterTypes(), args));
                return this;
            }
            Method m = (Method) best(clazz.getMethods(), name, args);
            if (m == null) {
                throw new MethodSelectionException(name, clazz, args.length);
            }
            Object self = null;
            if (!Modifier.isStatic(m.getModifiers())) {
                // A non-static call before init makes the instance with the public no-argument
                // constructor; getConstructor throws NoSuchMethodException when there is none.
                if (object == null) {
                    object = clazz.getConstructor().newInstance();
                }
                self = object;
            }
            // A public method of a class that is not public fails with IllegalAccessException when
            // called reflectively; the same method found on a public supertype can be called.
            return wrap(published(m, clazz).invoke(self, convert(m.getParameterTypes(), args)));
        } catch (InvocationTargetException e) {
            // The exception is cached by the instance so GetException can return it; a static call
            // made before any instance caches nothing.
            if (object != null) {
                ExceptionCache.put(object, e.getTargetException());
            }
            // Rethrown unwrapped, so CFML sees the Java exception itself.
            throw e.getTargetException();
        }
    }

    /**
     * The method as a public class or interface that c is or extends declares it (the method of a
     * class that is not public, such as a collection's iterator, can be called only so); m itself
     * when none does.
     */
    private static Method published(Method m, Class c) {
        if (c == null) {
            return m;
        }
        if (Modifier.isPublic(c.getModifiers())) {
            try {
                return c.getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // not declared here: a supertype may
            }
        }
        Method found = published(m, c.getSuperclass());
        // Interfaces are searched only while the superclass chain found nothing (found is still
        // m).
        for (int i = 0; found == m && i < c.getInterfaces().length; i++) {
            found = published(m, c.getInterfaces()[i]);
        }
        return found;
    }

    /** The public field name (static, or of the instance), or null when there is none. */
    public Object getField(String name) {
        for (Field f : clazz.getFields()) {
            // Names ignore case and the first match wins; before an instance exists only static
            // fields match.
            if (f.getName().equalsIgnoreCase(name) && (object != null || Modifier.isStatic(f.getModifiers()))) {
                try {
                    return wrap(f.get(object));
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** A result CFML uses as it is (simple values, structs, arrays), else a proxy of it. */
    static Object wrap(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof Map || value instanceof List || value instanceof JavaProxy
                || value.getClass().isArray() || value instanceof Character || value instanceof coldfusion.runtime.TemplateProxy) {
            // A Character comes back as a one-character String.
            return value instanceof Character ? value.toString() : value;
        }
        return new JavaProxy(value);
    }

    /** The member of the name (null: a constructor) whose parameters fit args best. */
    private static Executable best(Executable[] members, String name, Object[] args) {
        Executable best = null;
        int bestScore = -1;
        for (Executable m : members) {
            // Only members with exactly as many parameters as arguments; varargs are not spread.
            if ((name != null && !m.getName().equalsIgnoreCase(name)) || m.getParameterCount() != args.length) {
                continue;
            }
            Class[] types = m.getParameterTypes();
            int score = 0;
            // Scoring stops at the first misfit. -1 never beats the starting bestScore, so a
            // member that fits nowhere is never chosen, while one with no parameters scores 0.
            // Ties keep the member met first. Example: the argument 5 (an Integer) scores 5 for
            // f(int) and 1 for f(String), so f(int) wins.
            for (int i = 0; i < types.length && score >= 0; i++) {
                int fit = fit(types[i], args[i]);
                score = fit < 0 ? -1 : score + fit;
            }
            if (score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        return best;
    }

    private static Class box(Class type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
                : type == float.class ? Float.class : type == short.class ? Short.class : type == byte.class ? Byte.class
                : type == char.class ? Character.class : Boolean.class;
    }

    /**
     * How well a value fits a parameter type: 5 of exactly its class, 4 an instance, 3 another
     * number for a number type, 2 text for a char, 1 a value Cast converts, -1 none.
     */
    private static int fit(Class type, Object value) {
        // A proxy with an instance stands for that instance; a proxy of a class alone is matched
        // as itself.
        if (value instanceof JavaProxy && ((JavaProxy) value).object != null) {
            value = ((JavaProxy) value).object;
        }
        if (value == null) {
            // null fits any reference type but no primitive.
            return type.isPrimitive() ? -1 : 1;
        }
        Class boxed = box(type);
        if (value.getClass() == boxed) {
            return 5;
        }
        if (boxed.isInstance(value)) {
            return 4;
        }
        // BigDecimal gets no 3: a number fits it only through Cast, scoring 1. An Integer for a
        // long parameter scores 3.
        boolean number = Number.class.isAssignableFrom(boxed) && boxed != BigDecimal.class;
        if (number && value instanceof Number) {
            return 3;
        }
        if (boxed == Character.class) {
            return value instanceof String && ((String) value).length() == 1 ? 2 : -1;
        }
        // A struct never fits a type it is not an instance of; an array (List) fits only an array
        // parameter.
        if (value instanceof Map || value instanceof List && !type.isArray()) {
            return -1;
        }
        if (type.isArray()) {
            return value instanceof List ? 1 : -1;
        }
        // Any value fits a String parameter; boolean and number parameters take a value only when
        // it reads as one, such as "12" for int.
        if (boxed == String.class || boxed == Boolean.class && CfJspPage.internalIsBoolean(value)
                || (number || boxed == BigDecimal.class) && CfJspPage.internalIsNumeric(value)) {
            return 1;
        }
        return -1;
    }

    private static Object[] convert(Class[] types, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(types[i], args[i]);
        }
        return converted;
    }

    static Object convert(Class type, Object value) {
        if (value instanceof JavaProxy && ((JavaProxy) value).object != null) {
            value = ((JavaProxy) value).object;
        }
        Class boxed = box(type);
        // null and values already of the type pass unchanged; fit has already kept null from
        // primitives.
        if (value == null || boxed.isInstance(value)) {
            return value;
        }
        // fit admits only a List for an array, converted element by element to the component type.
        if (type.isArray()) {
            List list = (List) value;
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, convert(type.getComponentType(), list.get(i)));
            }
            return array;
        }
        if (boxed == String.class) {
            return Cast._String(value);
        }
        if (boxed == Boolean.class) {
            return Cast._boolean(value);
        }
        if (boxed == Character.class) {
            // Only the first character; fit admits only one-character text.
            return Cast._String(value).charAt(0);
        }
        if (boxed == BigDecimal.class) {
            return Cast._BigDecimal(value);
        }
        // Every number goes through double: a long above 2^53 loses precision, fractions truncate
        // toward zero (3.9 gives 3), and short and byte wrap: 70000.0 as a short gives 4464.
        double d = value instanceof Number ? ((Number) value).doubleValue() : Cast._double(value);
        return boxed == Integer.class ? (Object) (int) d : boxed == Long.class ? (Object) (long) d
                : boxed == Float.class ? (Object) (float) d : boxed == Short.class ? (Object) (short) d
                : boxed == Byte.class ? (Object) (byte) d : (Object) d;
    }

    /** Two proxies are equal when their objects (or, without, their classes) are. */
    public boolean equals(Object o) {
        // hashCode follows the same rule: the object's hash, or the class's without one.
        return o instanceof JavaProxy && (object != null ? object.equals(((JavaProxy) o).object)
                : ((JavaProxy) o).object == null && clazz == ((JavaProxy) o).clazz);
    }

    public int hashCode() {
        return object != null ? object.hashCode() : clazz.hashCode();
    }

    public String toString() {
        return object != null ? object.toString() : clazz.getName();
    }
}
