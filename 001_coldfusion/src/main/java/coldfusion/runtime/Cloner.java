package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Copies a cloneable object through its own clone method.
 */
public class Cloner {

    /** Calls o's public clone(); a class without one fails with CloneNotSupportedException. */
    public static Object clone(Cloneable o) throws CloneNotSupportedException {
        try {
            // getMethod finds only public methods, so a class with a protected clone fails as
            // NoSuchMethodException.
            Method clone = o.getClass().getMethod("clone");
            return clone.invoke(o);
        } catch (NoSuchMethodException e) {
            throw new CloneNotSupportedException(o.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new CloneNotSupportedException(o.getClass().getName());
        } catch (InvocationTargetException e) {
            // The clone method's own exception is rethrown as it is when unchecked or
            // CloneNotSupportedException.
            Throwable cause = e.getCause();
            if (cause instanceof CloneNotSupportedException)
                throw (CloneNotSupportedException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            // Any other checked cause is reported as CloneNotSupportedException with the cause's
            // text.
            throw new CloneNotSupportedException(cause.toString());
        }
    }
}
