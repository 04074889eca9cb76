package coldfusion.monitor.timing;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.Settings;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Measures how long requests and threads take.
 */
public class TimingRequestMonitor {

    /** The request load is the requests ended in this last span, per second. */
    static final long LOAD_WINDOW = 10000;

    private int maxRecords = 100;
    private long requestCount;
    private long totalTime;
    private final LinkedList recentEnds = new LinkedList();
    final List topSlowRequests = new ArrayList();
    final List topSlowThreads = new ArrayList();
    /** Per template (upper-cased path): {path, hits, total ms, max ms}. */
    final Map averages = new HashMap();
    final Map cumulative = new HashMap();
    final Map hits = new HashMap();

    public synchronized double getAverageResponseTime() {
        return requestCount == 0 ? 0 : (double) totalTime / requestCount;
    }

    /** Requests per second over the last ten seconds. */
    public synchronized double getRequestLoad() {
        long now = System.currentTimeMillis();
        // Ends are appended in arrival order, so trimming from the head stops at the first one
        // inside the window.
        while (!recentEnds.isEmpty() && ((Long) recentEnds.getFirst()).longValue() < now - LOAD_WINDOW) {
            recentEnds.removeFirst();
        }
        // For example, 25 ends within the last 10000 ms give 2.5 per second.
        return recentEnds.size() * 1000.0 / LOAD_WINDOW;
    }

    synchronized long getRequestCount() {
        return requestCount;
    }

    synchronized long getTotalTime() {
        return totalTime;
    }

    int getMaxRecords() {
        return maxRecords;
    }

    /** The reports keep at most "maxreportrecords" entries; a start of monitoring starts them afresh. */
    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        // Takes 100 unless the setting gives another limit. The reports are cleared only when
        // monitoring has just been switched on.
        maxRecords = (int) Settings.toLongValue(service.getMonitorSettingsInternal(), "maxreportrecords", 100);
        if (enabledChanged && service.isMonitoringEnabled()) {
            reset();
        }
    }

    /** A monitored request ended after time ms. */
    public synchronized void requestEnded(RequestMonitorData data, long time) {
        requestCount++;
        totalTime += time;
        recentEnds.add(Long.valueOf(System.currentTimeMillis()));
        // Called for its trimming, so recentEnds holds only the last window even when the load is
        // never read.
        getRequestLoad();
        Struct entry = new Struct();
        entry.put("URI", data.getUri());
        entry.put("TEMPLATEPATH", data.getTemplatePath());
        entry.put("FUNCTIONNAME", "");
        entry.put("THREADNAME", data.getThread().getName());
        entry.put("STARTTIME", new Date(data.getStartTime()));
        entry.put("TIME", Long.valueOf(time));
        insertByTime(topSlowRequests, entry);
        String path = data.getTemplatePath();
        // The three per-template maps are fed alike. They differ only in which reset clears them
        // and how TimingRequestStats sorts them.
        add(averages, path, time);
        add(cumulative, path, time);
        add(hits, path, time);
    }

    /** A CFML thread of the tag at the template line ended after time ms. */
    public synchronized void threadEnded(String templatePath, int lineNo, String threadName, long time, long memory) {
        PageStatDictionary.getInstance().getThreadStat(templatePath, lineNo).recordRun(time, memory);
        Struct entry = new Struct();
        entry.put("TEMPLATEPATH", templatePath);
        entry.put("LINENO", Integer.valueOf(lineNo));
        entry.put("THREADNAME", threadName);
        entry.put("TIME", Long.valueOf(time));
        insertByTime(topSlowThreads, entry);
    }

    /** Keeps the list slowest first and no longer than the record limit. */
    private void insertByTime(List list, Map entry) {
        long time = ((Long) entry.get("TIME")).longValue();
        int i = 0;
        // ">=" places a new entry after equal times, so among ties the earlier entry stays ahead.
        // Trimming drops the fastest from the tail.
        while (i < list.size() && ((Long) ((Map) list.get(i)).get("TIME")).longValue() >= time) {
            i++;
        }
        list.add(i, entry);
        while (list.size() > maxRecords) {
            list.remove(list.size() - 1);
        }
    }

    private static void add(Map perPage, String path, long time) {
        // Upper-cased so paths that differ only in case merge, and the first spelling is kept for
        // display. A null path becomes "null".
        String key = String.valueOf(path).toUpperCase();
        Object[] figures = (Object[]) perPage.get(key);
        if (figures == null) {
            // f holds {hits, total ms, max ms}.
            figures = new Object[] {path, new long[3]};
            perPage.put(key, figures);
        }
        long[] f = (long[]) figures[1];
        f[0]++;
        f[1] += time;
        // For example, times of 30 and 50 ms leave {2, 80, 50}.
        f[2] = Math.max(f[2], time);
    }

    /** Each template's figures as maps of TEMPLATEPATH, HITCOUNT, TOTALTIME, AVGTIME and MAXTIME. */
    synchronized List perPage(Map perPage) {
        List list = new ArrayList();
        for (Iterator it = perPage.values().iterator(); it.hasNext(); ) {
            Object[] figures = (Object[]) it.next();
            long[] f = (long[]) figures[1];
            Struct entry = new Struct();
            entry.put("TEMPLATEPATH", figures[0]);
            entry.put("HITCOUNT", Long.valueOf(f[0]));
            entry.put("TOTALTIME", Long.valueOf(f[1]));
            // f[0] is at least 1, because add creates an entry and counts it in the same call, so
            // this never divides by zero.
            entry.put("AVGTIME", Double.valueOf((double) f[1] / f[0]));
            entry.put("MAXTIME", Long.valueOf(f[2]));
            list.add(entry);
        }
        return list;
    }

    synchronized List copy(List list) {
        // Copied under the monitor lock so callers can iterate without holding it.
        return new ArrayList(list);
    }

    public synchronized void reset() {
        requestCount = 0;
        totalTime = 0;
        recentEnds.clear();
        topSlowRequests.clear();
        topSlowThreads.clear();
        averages.clear();
        cumulative.clear();
        hits.clear();
    }

    public synchronized void resetAvgTopSlowRequests() {
        averages.clear();
    }

    public synchronized void resetCumulativeServerTimeSpentRequests() {
        cumulative.clear();
    }

    public synchronized void resetTopSlowRequests() {
        topSlowRequests.clear();
    }

    public synchronized void resetTopSlowThreads() {
        topSlowThreads.clear();
    }
}
