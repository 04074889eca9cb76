package coldfusion.runtime;

import java.util.IdentityHashMap;

/**
 * Deep copies of CFML values (Duplicate). refCache maps each object already copied to its copy,
 * so shared and cyclic references are kept.
 */
public final class ObjectDuplicator {

    private ObjectDuplicator() {
    }

    public static Object duplicate(Object obj) throws IllegalAccessException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException {
        throw new UnsupportedOperationException("not written yet");
    }
}
