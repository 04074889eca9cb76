package coldfusion.monitor.timing;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reports the timings that a TimingRequestMonitor gathered.
 */
public class TimingRequestStats {

    private final TimingRequestMonitor monitor;

    public TimingRequestStats(TimingRequestMonitor monitor) {
        this.monitor = monitor;
    }

    public double getAverageResponseTime() {
        return monitor.getAverageResponseTime();
    }

    /** The average figures of the template (uri is its path); requests, not functions, are timed. */
    public List getAverageSlowRequestInvocationData(String uri, String functionName) {
        return matching(monitor.perPage(monitor.averages), uri, functionName);
    }

    /** Templates by average time, slowest first. */
    public List getAvgTopSlowRequests() {
        return sorted(monitor.perPage(monitor.averages), "AVGTIME");
    }

    public Map getCurrentReportsSize() {
        Struct sizes = new Struct();
        sizes.put("TOPSLOWREQUESTS", Integer.valueOf(monitor.copy(monitor.topSlowRequests).size()));
        sizes.put("AVGTOPSLOWREQUESTS", Integer.valueOf(monitor.perPage(monitor.averages).size()));
        sizes.put("TOPCUMULATIVESERVERTIMESPENT", Integer.valueOf(monitor.perPage(monitor.cumulative).size()));
        sizes.put("TOPHITCOUNTS", Integer.valueOf(monitor.perPage(monitor.hits).size()));
        sizes.put("TOPSLOWTHREADS", Integer.valueOf(monitor.copy(monitor.topSlowThreads).size()));
        return sizes;
    }

    public Map getHitCountStats() {
        Struct stats = new Struct();
        stats.put("REQUESTCOUNT", Long.valueOf(monitor.getRequestCount()));
        stats.put("TOTALTIME", Long.valueOf(monitor.getTotalTime()));
        stats.put("AVGTIME", Double.valueOf(monitor.getAverageResponseTime()));
        stats.put("REQPERSEC", Double.valueOf(monitor.getRequestLoad()));
        return stats;
    }

    public double getRequestLoad() {
        return monitor.getRequestLoad();
    }

    /** The slow requests recorded of the URI or template path (and function, when given). */
    public List getSlowRequestInvocationData(String uri, String functionName) {
        List found = new ArrayList();
        for (Iterator it = monitor.copy(monitor.topSlowRequests).iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            if ((uri.equalsIgnoreCase(String.valueOf(entry.get("URI"))) || uri.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH"))))
                    && (functionName == null || functionName.equalsIgnoreCase(String.valueOf(entry.get("FUNCTIONNAME"))))) {
                found.add(entry);
            }
        }
        return found;
    }

    public List getSlowThreadInvocationData(String templatePath, int lineNo) {
        List found = new ArrayList();
        for (Iterator it = monitor.copy(monitor.topSlowThreads).iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            if (templatePath.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH")))
                    && ((Integer) entry.get("LINENO")).intValue() == lineNo) {
                found.add(entry);
            }
        }
        return found;
    }

    /** Templates by the server time they took in all, most first. */
    public List getTopCumulativeServerTimeSpent() {
        return sorted(monitor.perPage(monitor.cumulative), "TOTALTIME");
    }

    public List getTopHitCounts() {
        return sorted(monitor.perPage(monitor.hits), "HITCOUNT");
    }

    /** The slowest requests, slowest first. */
    public List getTopSlowRequests() {
        return monitor.copy(monitor.topSlowRequests);
    }

    public List getTopSlowThreads() {
        return monitor.copy(monitor.topSlowThreads);
    }

    private static List matching(List entries, String templatePath, String functionName) {
        List found = new ArrayList();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            if (templatePath.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH")))
                    && (functionName == null || functionName.length() == 0)) {
                found.add(entry);
            }
        }
        return found;
    }

    /** The entries by the number under key, largest first, no more than the record limit. */
    private List sorted(List entries, final String key) {
        Collections.sort(entries, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Number) ((Map) b).get(key)).doubleValue(), ((Number) ((Map) a).get(key)).doubleValue());
            }
        });
        return entries.size() > monitor.getMaxRecords() ? new ArrayList(entries.subList(0, monitor.getMaxRecords())) : entries;
    }
}
