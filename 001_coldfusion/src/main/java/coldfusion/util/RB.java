package coldfusion.util;

import java.util.Locale;

/**
 * Looks up the server's message texts by the class that asks and a key.
 */
public class RB {

    /** The text of key for the class of owner (owner may itself be a Class). */
    public static String getString(Object owner, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** As getString, with args filled into the text's placeholders. */
    public static String getString(Object owner, String key, Object... args) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getMessage(Object owner, String key, Locale locale, String arg, Object[] args) {
        throw new UnsupportedOperationException("not written yet");
    }
}
