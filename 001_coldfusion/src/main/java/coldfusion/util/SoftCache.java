package coldfusion.util;

/**
 * A cache held through soft references.
 */
public class SoftCache {

    public static void setStatsEnabled(boolean enabled) {
        throw new UnsupportedOperationException("not written yet");
    }
}
