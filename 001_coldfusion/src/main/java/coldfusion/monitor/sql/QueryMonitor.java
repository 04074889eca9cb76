package coldfusion.monitor.sql;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.Settings;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures and reports database queries and the query cache. The query code reports each query
 * through RequestMonitorEventProcessor.onQueryStart and onQueryEnd.
 */
public class QueryMonitor {

    private int maxRecords = 100;
    /** The query running on each thread. */
    private final Map active = new ConcurrentHashMap();
    private final List topSlow = new ArrayList();
    private final List topMemory = new ArrayList();
    /** Per datasource and SQL: {entry map, runs, total ms}. */
    private final Map averages = new LinkedHashMap();
    private final Map frequency = new LinkedHashMap();
    private final Map cached = new LinkedHashMap();
    private long cacheHits;
    private long cacheMisses;

    /** A query on the datasource begins on the thread of the monitored request data. */
    public void queryStarted(RequestMonitorData data, String datasource, String sql) {
        Struct entry = new Struct();
        entry.put("DATASOURCE", datasource);
        entry.put("SQL", sql);
        entry.put("TEMPLATEPATH", data.getTemplatePath());
        entry.put("FUNCTIONNAME", "");
        entry.put("STARTTIME", new Date());
        entry.put("THREADNAME", data.getThread().getName());
        entry.put("ALLOCATED", Long.valueOf(RequestMonitorData.allocatedBytes(data.getThread())));
        active.put(data.getThread(), entry);
        JDBCPoolMonitor.connectionTaken(datasource);
    }

    /** The query on the thread ended with rows rows, read from the cache or run. */
    public void queryEnded(RequestMonitorData data, int rows, boolean fromCache) {
        Struct entry = (Struct) active.remove(data.getThread());
        if (entry == null) {
            return;
        }
        long time = System.currentTimeMillis() - ((Date) entry.get("STARTTIME")).getTime();
        long allocated = ((Long) entry.remove("ALLOCATED")).longValue();
        entry.put("TIME", Long.valueOf(time));
        entry.put("ROWS", Integer.valueOf(rows));
        entry.put("MEMORY", Long.valueOf(allocated < 0 ? 0 : Math.max(0, RequestMonitorData.allocatedBytes(data.getThread()) - allocated)));
        entry.put("CACHED", Boolean.valueOf(fromCache));
        JDBCPoolMonitor.connectionReturned((String) entry.get("DATASOURCE"), time);
        synchronized (this) {
            String key = (entry.get("DATASOURCE") + "\u0000" + entry.get("SQL")).toUpperCase();
            if (fromCache) {
                cacheHits++;
                count(cached, key, entry, time);
            } else {
                cacheMisses++;
            }
            insert(topSlow, entry, "TIME");
            insert(topMemory, entry, "MEMORY");
            count(averages, key, entry, time);
            count(frequency, key, entry, time);
        }
    }

    private static void count(Map perQuery, String key, Map entry, long time) {
        Object[] figures = (Object[]) perQuery.get(key);
        if (figures == null) {
            figures = new Object[] {entry, new long[2]};
            perQuery.put(key, figures);
        }
        long[] f = (long[]) figures[1];
        f[0]++;
        f[1] += time;
    }

    private void insert(List list, Map entry, String key) {
        long value = ((Long) entry.get(key)).longValue();
        int i = 0;
        while (i < list.size() && ((Long) ((Map) list.get(i)).get(key)).longValue() >= value) {
            i++;
        }
        list.add(i, entry);
        while (list.size() > maxRecords) {
            list.remove(list.size() - 1);
        }
    }

    /** Each query's DATASOURCE, SQL and TEMPLATEPATH with RUNCOUNT, AVGTIME and TOTALTIME, by key. */
    private List perQuery(Map perQuery, final String sortKey) {
        List list = new ArrayList();
        for (Iterator it = perQuery.values().iterator(); it.hasNext(); ) {
            Object[] figures = (Object[]) it.next();
            Map last = (Map) figures[0];
            long[] f = (long[]) figures[1];
            Struct entry = new Struct();
            entry.put("DATASOURCE", last.get("DATASOURCE"));
            entry.put("SQL", last.get("SQL"));
            entry.put("TEMPLATEPATH", last.get("TEMPLATEPATH"));
            entry.put("RUNCOUNT", Long.valueOf(f[0]));
            entry.put("TOTALTIME", Long.valueOf(f[1]));
            entry.put("AVGTIME", Double.valueOf((double) f[1] / f[0]));
            list.add(entry);
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Number) ((Map) b).get(sortKey)).doubleValue(), ((Number) ((Map) a).get(sortKey)).doubleValue());
            }
        });
        return list.size() > maxRecords ? new ArrayList(list.subList(0, maxRecords)) : list;
    }

    public List getActiveQueries() {
        List list = new ArrayList();
        for (Iterator it = active.values().iterator(); it.hasNext(); ) {
            Map entry = new Struct();
            entry.putAll((Map) it.next());
            entry.remove("ALLOCATED");
            entry.put("ELAPSEDTIME", Long.valueOf(System.currentTimeMillis() - ((Date) entry.get("STARTTIME")).getTime()));
            list.add(entry);
        }
        return list;
    }

    /** The queries served from the cache, most served first. */
    public synchronized List getCachedQueries() {
        return perQuery(cached, "RUNCOUNT");
    }

    public synchronized Map getCurrentReportsSize() {
        Struct sizes = new Struct();
        sizes.put("TOPSLOWQUERIES", Integer.valueOf(topSlow.size()));
        sizes.put("TOPAVERAGESLOWQUERIES", Integer.valueOf(averages.size()));
        sizes.put("TOPMEMORYUSEDQUERIES", Integer.valueOf(topMemory.size()));
        sizes.put("TOPFREQUENTLYRUNQUERIES", Integer.valueOf(frequency.size()));
        return sizes;
    }

    /** CACHEHITS, CACHEMISSES and HITRATIO (hits over all queries, 0 when none ran). */
    public synchronized Map getQueryCacheStats() {
        Struct stats = new Struct();
        stats.put("CACHEHITS", Long.valueOf(cacheHits));
        stats.put("CACHEMISSES", Long.valueOf(cacheMisses));
        long all = cacheHits + cacheMisses;
        stats.put("HITRATIO", Double.valueOf(all == 0 ? 0 : (double) cacheHits / all));
        stats.put("CACHEDQUERIES", Integer.valueOf(cached.size()));
        return stats;
    }

    /** The slow queries recorded of the template (lines are not recorded; lineNo is not used). */
    public synchronized List getQueryDetails(String templatePath, String functionName, int lineNo) {
        List found = new ArrayList();
        for (Iterator it = topSlow.iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            if (templatePath.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH")))) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized List getTopAverageSlowQueries() {
        return perQuery(averages, "AVGTIME");
    }

    public synchronized List getTopFrequentlyRunQueries() {
        return perQuery(frequency, "RUNCOUNT");
    }

    public synchronized List getTopMemoryUsedQueries() {
        return new ArrayList(topMemory);
    }

    public synchronized List getTopSlowQueries() {
        return new ArrayList(topSlow);
    }

    /** Takes the record limit; a start of monitoring starts the reports afresh. */
    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        maxRecords = (int) Settings.toLongValue(service.getMonitorSettingsInternal(), "maxreportrecords", 100);
        if (enabledChanged && service.isMonitoringEnabled()) {
            reset();
        }
    }

    public synchronized void reset() {
        topSlow.clear();
        topMemory.clear();
        averages.clear();
        frequency.clear();
        cached.clear();
        cacheHits = 0;
        cacheMisses = 0;
    }

    public synchronized void resetTopAverageSlowQueries() {
        averages.clear();
    }

    public synchronized void resetTopFrequentlyRunQueries() {
        frequency.clear();
    }

    public synchronized void resetTopMemoryUsedQueries() {
        topMemory.clear();
    }

    public synchronized void resetTopSlowQueries() {
        topSlow.clear();
    }
}
