package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the server's message texts by the class that asks and a key. Each package keeps its
 * texts in a bundle named RB beside its classes (java.text.MessageFormat patterns).
 */
public class RB {

    /** The text of key for the class of owner (owner may itself be a Class). */
    public static String getString(Object owner, String key) {
        Class cls = owner instanceof Class ? (Class) owner : owner.getClass();
        // E.g. a class in coldfusion.util reads the bundle coldfusion.util.RB. A missing bundle or
        // key throws MissingResourceException.
        return ResourceBundle.getBundle(cls.getPackage().getName() + ".RB", Locale.getDefault(), cls.getClassLoader())
                .getString(key);
    }

    /** As getString, with args filled into the text's placeholders. */
    public static String getString(Object owner, String key, Object... args) {
        // MessageFormat treats single quotes and braces as syntax, so a quote in a text read with
        // args must be doubled. The two-argument getString does not format.
        return MessageFormat.format(getString(owner, key), args);
    }

    /**
     * The text of key in the bundle named bundle beside the class of owner, for locale, with args
     * (when given) filled in; MissingResourceException when there is none.
     */
    public static String getMessage(Object owner, String bundle, Locale locale, String key, Object[] args) {
        Class cls = owner instanceof Class ? (Class) owner : owner.getClass();
        String text = ResourceBundle.getBundle(cls.getPackage().getName() + "." + bundle, locale, cls.getClassLoader())
                .getString(key);
        return args == null ? text : MessageFormat.format(text, args);
    }
}
