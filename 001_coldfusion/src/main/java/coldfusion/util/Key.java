package coldfusion.util;

import java.io.Serializable;

/**
 * A case-insensitive map key: two keys are equal when their upper-cased strings are.
 */
public final class Key implements Serializable {

    public static final Key NAME = getInstance("NAME");
    public static final Key PROPERTIES = getInstance("PROPERTIES");
    public static final Key PROPERTY_STRUCT = getInstance("PROPERTYSTRUCT");

    private final String keyString;
    private final String ucasedString;

    private Key(String keyString) {
        this.keyString = keyString;
        this.ucasedString = keyString.toUpperCase();
    }

    public static Key getInstance(String keyString) {
        // Each call makes a new Key, so keys must be compared with equals, not ==. "name" and
        // "NAME" are equal, but each keeps its own spelling.
        return new Key(keyString);
    }

    /** The key as it was first given. */
    public String getKeyString() {
        return keyString;
    }

    public String getUCasedString() {
        return ucasedString;
    }

    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).ucasedString.equals(ucasedString);
    }

    public int hashCode() {
        return ucasedString.hashCode();
    }

    public String toString() {
        return keyString;
    }
}
