package coldfusion.monitor.throttle;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reports requests held back by the request throttle: the requests turned away while new
 * requests were being rejected.
 */
public class RequestThrottleMonitor {

    private static final int MAX_RECORDS = 1000;

    private long rejectedCount;
    private Date lastRejected;
    private final List rejected = new ArrayList();

    /** A request for the URI and template was turned away. */
    public synchronized void requestRejected(String uri, String templatePath) {
        rejectedCount++;
        // The same Date is both the entry's TIME and lastRejected.
        lastRejected = new Date();
        Struct entry = new Struct();
        entry.put("URI", uri);
        entry.put("TEMPLATEPATH", templatePath);
        entry.put("TIME", lastRejected);
        rejected.add(entry);
        // Keeps the newest MAX_RECORDS entries by dropping the oldest, while rejectedCount goes on
        // counting every rejection.
        if (rejected.size() > MAX_RECORDS) {
            rejected.remove(0);
        }
    }

    public synchronized Map getCurrentThrottleStats() {
        Struct stats = new Struct();
        stats.put("REJECTEDCOUNT", Long.valueOf(rejectedCount));
        // Null until the first rejection and again after reset.
        stats.put("LASTREJECTED", lastRejected);
        return stats;
    }

    /** The requests turned away, oldest first. */
    public synchronized List getRequestThrottleStats() {
        return new ArrayList(rejected);
    }

    public synchronized void reset() {
        rejectedCount = 0;
        lastRejected = null;
        rejected.clear();
    }
}
