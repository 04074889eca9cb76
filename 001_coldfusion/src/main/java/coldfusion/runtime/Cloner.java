package coldfusion.runtime;

/**
 * Copies a cloneable object through its own clone method.
 */
public class Cloner {

    public static Object clone(Cloneable o) throws CloneNotSupportedException {
        throw new UnsupportedOperationException("not written yet");
    }
}
