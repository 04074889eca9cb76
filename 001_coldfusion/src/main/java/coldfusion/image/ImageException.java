package coldfusion.image;

import coldfusion.runtime.ApplicationException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the errors in reading, writing and changing images. Unchecked, like the other
 * application errors.
 */
public class ImageException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public ImageException() {
    }

    /** An error whose message is given. */
    public ImageException(String message) {
        this.msg = message;
    }

    /**
     * The given message; else one made from the error's name and the public fields that the
     * subclasses fill (ImageReadingException's msg, UnsupportedImageFormatException's format).
     */
    public String getMessage() {
        // A message from the superclass wins; the name-based text below is built only when it
        // gives null.
        String message = super.getMessage();
        if (message != null) {
            return message;
        }
        String name = getClass().getSimpleName();
        if (name.endsWith("Exception")) {
            name = name.substring(0, name.length() - "Exception".length());
        }
        // Puts a space at each lower-to-upper case change, so "ImageReading" becomes "Image
        // Reading".
        StringBuilder sb = new StringBuilder(name.replaceAll("([a-z])([A-Z])", "$1 $2"));
        // Only fields declared on the runtime class itself are read, not inherited ones.
        for (Field f : getClass().getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
                try {
                    Object value = f.get(this);
                    // Null or empty values are skipped, so the message never ends in a bare ": ".
                    if (value != null && value.toString().length() > 0) {
                        sb.append(": ").append(value);
                    }
                } catch (IllegalAccessException e) {
                    // a public field of a public class is readable
                }
            }
        }
        return sb.toString();
    }
}
