package coldfusion.monitor.active;

import coldfusion.runtime.Struct;
import coldfusion.util.SoftCache;

import java.util.Map;

/**
 * Reports the use of the template cache, as counted by SoftCache while monitoring is on.
 */
public class TemplateCacheMonitor {

    /** HITS, MISSES, HITRATIO (hits over lookups, 0 before any) and STATSENABLED. */
    public static Map getTemplateCacheStats() {
        long hits = SoftCache.getHits();
        long misses = SoftCache.getMisses();
        Struct stats = new Struct();
        stats.put("HITS", Long.valueOf(hits));
        stats.put("MISSES", Long.valueOf(misses));
        // Example: 3 hits and 1 miss give 0.75. With no lookups the ratio is 0, not the NaN of
        // 0/0. The two counters are read one after the other, so under load they may come from
        // slightly different moments.
        stats.put("HITRATIO", Double.valueOf(hits + misses == 0 ? 0 : (double) hits / (hits + misses)));
        stats.put("STATSENABLED", Boolean.valueOf(SoftCache.isStatsEnabled()));
        return stats;
    }
}
