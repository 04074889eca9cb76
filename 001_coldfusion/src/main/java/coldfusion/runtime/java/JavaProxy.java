package coldfusion.runtime.java;

/**
 * A Java class or object made by CreateObject("java", ...): the class, and the instance once one
 * is made.
 */
public class JavaProxy {

    public Class getClazz() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getObject() {
        throw new UnsupportedOperationException("not written yet");
    }
}
