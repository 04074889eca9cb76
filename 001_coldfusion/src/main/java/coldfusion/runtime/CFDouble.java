package coldfusion.runtime;

/**
 * Reads numbers the way CFML writes them.
 */
public class CFDouble {

    /** The number the text stands for; NumberFormatException when it is none. */
    public static double parseDouble(String s) {
        throw new UnsupportedOperationException("not written yet");
    }
}
