package coldfusion.runtime;

import java.util.Map;

/**
 * A Map whose clone() is public, so that StructCopy can copy it.
 */
public interface CloneableMap extends Map, Cloneable {
    /**
     * Redeclared public so that callers can clone through the interface; Object's clone is
     * protected.
     */
    Object clone();
}
