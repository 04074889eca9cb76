package coldfusion.monitor.util;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * Statistics of one CFML thread tag at a template line.
 */
public class ThreadStat {

    private final String templatePath;
    private final int lineNo;
    private long runCount;
    private long totalTime;
    private long maxTime;
    private long totalMemory;

    ThreadStat(String templatePath, int lineNo) {
        this.templatePath = templatePath;
        this.lineNo = lineNo;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public int getLineNo() {
        return lineNo;
    }

    /** A thread of this tag ended after time ms, having allocated memory bytes. */
    public synchronized void recordRun(long time, long memory) {
        // time and memory are summed in whatever units the caller passes. maxTime starts at 0.
        runCount++;
        totalTime += time;
        maxTime = Math.max(maxTime, time);
        totalMemory += memory;
    }

    public synchronized Map toResponseMap(boolean full) {
        Struct map = new Struct();
        map.put("TEMPLATEPATH", templatePath);
        map.put("LINENO", Integer.valueOf(lineNo));
        map.put("RUNCOUNT", Long.valueOf(runCount));
        map.put("TOTALTIME", Long.valueOf(totalTime));
        // For example, 3 runs totalling 250 give 83.33. No runs give 0 instead of a division by
        // zero.
        map.put("AVGTIME", Double.valueOf(runCount == 0 ? 0 : (double) totalTime / runCount));
        map.put("MAXTIME", Long.valueOf(maxTime));
        if (full) {
            // The memory average is only added to the full map.
            map.put("AVGMEMORY", Double.valueOf(runCount == 0 ? 0 : (double) totalMemory / runCount));
        }
        return map;
    }
}
