package coldfusion.server;

import coldfusion.runtime.Struct;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's performance metrics: each metric (PageHits from the page servlet, DBHits from the
 * datasource service) counts its updates and keeps the times (ms) they carried.
 */
public class MetricsServiceImpl implements MetricsService {

    /** Upper-cased name to {count, total time, last time}. */
    private final Map<String, long[]> metrics = new HashMap<String, long[]>();

    public synchronized void updateMetric(String name, int value) {
        // Names ignore case on update: "PageHits" and "PAGEHITS" are one metric.
        long[] m = metrics.computeIfAbsent(name.toUpperCase(), k -> new long[3]);
        m[0]++;
        // The total is a long; averages divide it by the count, truncating: 10, 20 and 25 ms give
        // 55 / 3 = 18.
        m[1] += value;
        m[2] = value;
    }

    /** PAGEHITS, DBHITS (counts), AVG_REQ_TIME, PREV_REQ_TIME, AVG_DB_TIME (ms); null for any other name. */
    public synchronized Object getMetric(String name) {
        // Unlike updateMetric, names here must be upper case.
        switch (name) {
            case "PAGEHITS":
            case "DBHITS":
                // The count is cast to int, so it wraps beyond Integer.MAX_VALUE.
                return Integer.valueOf((int) get(name)[0]);
            case "AVG_REQ_TIME":
                return average("PAGEHITS");
            case "PREV_REQ_TIME":
                return Integer.valueOf((int) get("PAGEHITS")[2]);
            case "AVG_DB_TIME":
                return average("DBHITS");
            default:
                return null;
        }
    }

    public synchronized Object getPerfmonMetrics() {
        Struct s = new Struct();
        s.put("PageHits", getMetric("PAGEHITS"));
        s.put("DBHits", getMetric("DBHITS"));
        s.put("AvgReqTime", getMetric("AVG_REQ_TIME"));
        s.put("AvgDBTime", getMetric("AVG_DB_TIME"));
        return s;
    }

    private long[] get(String name) {
        long[] m = metrics.get(name);
        // An unknown metric reads as zeros and is not stored.
        return m == null ? new long[3] : m;
    }

    private Integer average(String name) {
        long[] m = get(name);
        // No updates yet gives 0 instead of a division by zero.
        return Integer.valueOf(m[0] == 0 ? 0 : (int) (m[1] / m[0]));
    }
}
