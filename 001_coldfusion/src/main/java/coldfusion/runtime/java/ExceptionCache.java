package coldfusion.runtime.java;

/**
 * Keeps the Java exceptions thrown through CFML code, by the object CFML code holds for them, so
 * that GetException can hand the original Throwable back.
 */
public final class ExceptionCache {

    private ExceptionCache() {
    }

    /** The Throwable cached for obj, removed from the cache; null when there is none. */
    public static Throwable pop(Object obj) {
        throw new UnsupportedOperationException("not written yet");
    }
}
