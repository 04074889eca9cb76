package com.adobe.coldfusion.connector.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the connector tools. Each package keeps its texts in a bundle named RB beside its
 * classes; the caller (an object or a class) names the package.
 */
public class RB
{
    public static String getString(Object callerOrClass, String key, Object... args)
    {
        // A Class names its own package; any other object names its class's package.
        Class cls = (callerOrClass instanceof Class) ? (Class)callerOrClass : callerOrClass.getClass();
        // Loads "<package>.RB" through the caller's class loader in the default locale. A missing
        // key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(cls.getPackage().getName() + ".RB",
                java.util.Locale.getDefault(), cls.getClassLoader());
        // Through MessageFormat, a literal single quote in a text must be doubled, and {0}, {1}...
        // take args in order.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
