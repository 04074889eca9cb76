package coldfusion.util;

/**
 * A cache held through soft references. Its hits and misses are counted while statistics are
 * enabled (the server monitor enables them while monitoring); the template cache reports each
 * lookup here.
 */
public class SoftCache {

    /**
     * The flag is volatile so it can be set and read without the lock; the counts change only
     * under the lock.
     */
    private static volatile boolean statsEnabled;
    private static long hits;
    private static long misses;

    /**
     * Turning statistics off keeps the counts; nothing here resets them.
     */
    public static void setStatsEnabled(boolean enabled) {
        statsEnabled = enabled;
    }

    public static boolean isStatsEnabled() {
        return statsEnabled;
    }

    /** A lookup found (hit true) or did not find its entry; counted only while enabled. */
    public static synchronized void recordLookup(boolean hit) {
        if (!statsEnabled) {
            return;
        }
        if (hit) {
            hits++;
        } else {
            misses++;
        }
    }

    public static synchronized long getHits() {
        return hits;
    }

    public static synchronized long getMisses() {
        return misses;
    }
}
