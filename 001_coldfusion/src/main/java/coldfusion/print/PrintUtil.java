package coldfusion.print;

import java.util.ArrayList;

/**
 * Text helpers for the cfprint error messages.
 */
public class PrintUtil {

    /** The names as one readable list, for error messages only. */
    public static String toDisplayString(ArrayList names) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The Java print attribute names turned into the cfprint attribute names. */
    public static String toCFAttributeNames(ArrayList attributeNames) {
        throw new UnsupportedOperationException("not written yet");
    }
}
