package coldfusion.monitor.util;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of one template and function: its hits, times, errors, memory and the built-in
 * functions it called.
 */
public class PageStat {

    private final String templatePath;
    private final String functionName;
    private long hitCount;
    private long totalTime;
    private long maxTime;
    /**
     * Starts at Long.MAX_VALUE so the first request sets it. It is reported as 0 while there are
     * no hits.
     */
    private long minTime = Long.MAX_VALUE;
    private long lastTime;
    private Date lastHit;
    private long errorCount;
    private long timeoutCount;
    private long totalMemory;
    private long maxMemory;
    private final Map functionCalls = new LinkedHashMap();

    PageStat(String templatePath, String functionName) {
        this.templatePath = templatePath;
        this.functionName = functionName;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getFunctionName() {
        return functionName;
    }

    /** A request of this page ended after time ms, having allocated memory bytes. */
    public synchronized void recordRequest(RequestMonitorData data, long time, long memory) {
        hitCount++;
        totalTime += time;
        maxTime = Math.max(maxTime, time);
        minTime = Math.min(minTime, time);
        lastTime = time;
        lastHit = new Date();
        totalMemory += memory;
        maxMemory = Math.max(maxMemory, memory);
        for (Iterator it = data.getFunctionCalls().iterator(); it.hasNext(); ) {
            RequestMonitorData.FunctionStat call = (RequestMonitorData.FunctionStat) it.next();
            String key = call.name.toUpperCase();
            // Calls merge by upper-cased name. The first FunctionStat seen for a name is stored
            // itself, and later ones are added into it.
            RequestMonitorData.FunctionStat sum = (RequestMonitorData.FunctionStat) functionCalls.get(key);
            if (sum == null) {
                functionCalls.put(key, call);
            } else {
                sum.add(call);
            }
        }
    }

    /**
     * Timeouts and other errors are counted apart, and neither adds a hit.
     */
    public synchronized void recordError(boolean timedOut) {
        if (timedOut) {
            timeoutCount++;
        } else {
            errorCount++;
        }
    }

    public synchronized long getHitCount() {
        return hitCount;
    }

    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized double getAverageTime() {
        return hitCount == 0 ? 0 : (double) totalTime / hitCount;
    }

    /**
     * TEMPLATEPATH, FUNCTIONNAME, the hit and time figures, errors and memory; full adds
     * FUNCTIONCALLS, the built-in functions called with CALLS, COMPLETED and TOTALTIME (ms).
     */
    public synchronized Map toResponseMap(boolean full) {
        // Built under the lock so every figure comes from the same moment.
        Struct map = new Struct();
        map.put("TEMPLATEPATH", templatePath);
        map.put("FUNCTIONNAME", functionName);
        map.put("HITCOUNT", Long.valueOf(hitCount));
        map.put("TOTALTIME", Long.valueOf(totalTime));
        map.put("AVGTIME", Double.valueOf(getAverageTime()));
        map.put("MAXTIME", Long.valueOf(maxTime));
        // Reported as 0 with no hits, so that Long.MAX_VALUE does not show.
        map.put("MINTIME", Long.valueOf(hitCount == 0 ? 0 : minTime));
        map.put("LASTTIME", Long.valueOf(lastTime));
        map.put("LASTHIT", lastHit);
        map.put("ERRORCOUNT", Long.valueOf(errorCount));
        map.put("TIMEOUTCOUNT", Long.valueOf(timeoutCount));
        // For example, 3 hits allocating 3000 bytes in all give 1000.0.
        map.put("AVGMEMORY", Double.valueOf(hitCount == 0 ? 0 : (double) totalMemory / hitCount));
        map.put("MAXMEMORY", Long.valueOf(maxMemory));
        if (full) {
            Array calls = new Array();
            for (Iterator it = functionCalls.values().iterator(); it.hasNext(); ) {
                RequestMonitorData.FunctionStat call = (RequestMonitorData.FunctionStat) it.next();
                Struct c = new Struct();
                c.put("NAME", call.name);
                c.put("CALLS", Long.valueOf(call.calls));
                c.put("COMPLETED", Long.valueOf(call.completed));
                // Nanoseconds become whole milliseconds, truncated, so 2,500,000 ns reports as 2.
                c.put("TOTALTIME", Long.valueOf(call.totalNanos / 1000000L));
                calls.add(c);
            }
            map.put("FUNCTIONCALLS", calls);
        }
        return map;
    }
}
