package coldfusion.runtime;

import java.util.regex.Pattern;

/**
 * Reads numbers the way CFML writes them.
 */
public class CFDouble {

    /** An optional sign, digits with at most one decimal point, an optional exponent. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /** The number the text stands for; NumberFormatException when it is none. */
    public static double parseDouble(String s) {
        // Surrounding blanks are allowed: " 12 " gives 12.0.
        String t = s.trim();
        // Java's own forms such as "NaN", "Infinity", "0x1p3" or "1d" are not CFML numbers.
        if (!NUMBER.matcher(t).matches())
            throw new NumberFormatException(s);
        // "5." and ".5" both match; an exponent too large, such as 1e400, gives Infinity instead
        // of an error.
        return Double.parseDouble(t);
    }
}
