// Stand-in for flex.util.RB of the Flex messaging libraries, which can't be had: a message of the
// caller's package, read from the properties bundle "RB" in that package and formatted with the
// arguments; a key the bundle lacks comes back as the key.
package flex.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RB {
    public static String getString(Object caller, String key, Object... args) {
        Class cls = caller instanceof Class ? (Class) caller : caller.getClass();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(cls.getPackage().getName() + ".RB", java.util.Locale.getDefault(), cls.getClassLoader());
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
