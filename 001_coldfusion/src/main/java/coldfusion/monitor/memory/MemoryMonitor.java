package coldfusion.monitor.memory;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.Settings;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Measures and reports memory used by requests, threads, sessions and scopes. Requests and CFML
 * threads are measured by the bytes their thread allocated while they ran; scopes by an estimate
 * of their size. The server, application and session scopes are measured once handed to
 * trackScope.
 */
public class MemoryMonitor {

    /**
     * Scope types are matched exactly, so their case matters.
     */
    public static final String SERVER = "SERVER";
    public static final String APPLICATION = "APPLICATION";
    public static final String SESSION = "SESSION";
    /** The login of a user (the security scope's table for one user). */
    public static final String LOGIN = "LOGIN";

    private int maxRecords = 100;
    /**
     * Each list is kept in descending MEMORY order and holds at most maxRecords entries.
     */
    private final List topRequests = new ArrayList();
    private final List topThreads = new ArrayList();
    private final List scopes = new ArrayList();

    /** The SERVER scope is measured from the start. */
    public MemoryMonitor() {
        // The SERVER scope is tracked from construction, under the id "server".
        trackScope(SERVER, null, "server", coldfusion.runtime.NeoPageContext.getServerScope());
    }

    /** Starts measuring a scope; the scope is held weakly and dropped from the reports when gone. */
    public synchronized void trackScope(String scopeType, String appName, String id, Map scope) {
        // Every call adds a new proxy, so a scope that is tracked twice appears twice and counts
        // twice in the sums.
        scopes.add(new MemoryTrackerProxy(scopeType, appName, id, scope));
    }

    /** The tracked scopes of the type (and application, when given) that are still alive. */
    synchronized List trackedScopes(String scopeType, String appName) {
        List found = new ArrayList();
        for (Iterator it = scopes.iterator(); it.hasNext(); ) {
            MemoryTrackerProxy proxy = (MemoryTrackerProxy) it.next();
            // Proxies whose scope is gone are pruned here, so the reports list only live scopes.
            if (proxy.getScope() == null) {
                it.remove();
            } else if (proxy.getScopeType().equals(scopeType) && (appName == null || appName.equalsIgnoreCase(proxy.getAppName()))) {
                found.add(proxy);
            }
        }
        return found;
    }

    /** Each application's scope size in bytes, by application name. */
    public Map getAllApplicationScopesMemoryUsed() {
        // This method does not lock. trackedScopes returns a fresh list under the lock, and the
        // sizes are measured outside it.
        Struct sizes = new Struct();
        for (Iterator it = trackedScopes(APPLICATION, null).iterator(); it.hasNext(); ) {
            MemoryTrackerProxy proxy = (MemoryTrackerProxy) it.next();
            sizes.put(proxy.getAppName(), Long.valueOf(proxy.getSize()));
        }
        return sizes;
    }

    public List getApplicationScopeMemoryUsed(String applicationName) {
        return variableSizes(trackedScopes(APPLICATION, applicationName));
    }

    public List getServerScopeMemoryUsed() {
        return variableSizes(trackedScopes(SERVER, null));
    }

    /** The live sessions of the application (of all when null): APPNAME, SESSIONID and SIZE. */
    public List getTrackedSessions(String appName) {
        List list = new ArrayList();
        for (Iterator it = trackedScopes(SESSION, appName).iterator(); it.hasNext(); ) {
            list.add(scopeEntry((MemoryTrackerProxy) it.next()));
        }
        return list;
    }

    public int getTrackedLoginCount() {
        return trackedScopes(LOGIN, null).size();
    }

    /** The sessions by size, largest first: APPNAME, SESSIONID and SIZE. */
    public List getTopMemoryUsedSessions() {
        return top(getTrackedSessions(null), "SIZE");
    }

    public List getSessionMemoryUsedDetails(String appName, String sessionId) {
        List found = new ArrayList();
        for (Iterator it = trackedScopes(SESSION, appName).iterator(); it.hasNext(); ) {
            MemoryTrackerProxy proxy = (MemoryTrackerProxy) it.next();
            // Session ids are compared with case, unlike application names. A null id matches
            // nothing.
            if (proxy.getId().equals(sessionId)) {
                found.addAll(variableSizes(Collections.singletonList(proxy)));
            }
        }
        return found;
    }

    static Struct scopeEntry(MemoryTrackerProxy proxy) {
        Struct entry = new Struct();
        entry.put("APPNAME", proxy.getAppName());
        entry.put("SESSIONID", proxy.getId());
        entry.put("SIZE", Long.valueOf(proxy.getSize()));
        return entry;
    }

    /** NAME and SIZE of each variable of the scopes. */
    private static List variableSizes(List proxies) {
        List list = new ArrayList();
        for (Iterator it = proxies.iterator(); it.hasNext(); ) {
            Map scope = ((MemoryTrackerProxy) it.next()).getScope();
            if (scope == null) {
                continue;
            }
            for (Iterator e = scope.entrySet().iterator(); e.hasNext(); ) {
                Map.Entry entry = (Map.Entry) e.next();
                Struct v = new Struct();
                v.put("NAME", String.valueOf(entry.getKey()));
                v.put("SIZE", Long.valueOf(MemoryTrackerProxy.sizeOf(entry.getValue(), new IdentityHashMap())));
                list.add(v);
            }
        }
        return list;
    }

    public synchronized Map getCurrentReportsSize() {
        Struct sizes = new Struct();
        sizes.put("TOPMEMORYUSEDREQUESTS", Integer.valueOf(topRequests.size()));
        sizes.put("TOPMEMORYUSEDTHREADS", Integer.valueOf(topThreads.size()));
        return sizes;
    }

    /** The heap of the JVM in bytes: FREEMEMORY, USEDMEMORY, TOTALMEMORY and MAXMEMORY. */
    public Map getJVMMemoryStats() {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        Struct stats = new Struct();
        stats.put("FREEMEMORY", Long.valueOf(free));
        // Used memory is the committed heap minus the free part, not a share of MAXMEMORY. For
        // example, 512 MB total and 200 MB free gives 312 MB used.
        stats.put("USEDMEMORY", Long.valueOf(total - free));
        stats.put("TOTALMEMORY", Long.valueOf(total));
        stats.put("MAXMEMORY", Long.valueOf(rt.maxMemory()));
        return stats;
    }

    /** The JVM heap and the tracked scopes' sizes by kind. */
    public Map getMemoryUtilizationSummary() {
        // getJVMMemoryStats builds a new Struct on each call, so the keys added here reach no
        // other caller.
        Map summary = getJVMMemoryStats();
        summary.put("SERVERSCOPESIZE", Long.valueOf(sum(trackedScopes(SERVER, null))));
        summary.put("APPLICATIONSCOPESIZE", Long.valueOf(sum(trackedScopes(APPLICATION, null))));
        summary.put("SESSIONSCOPESIZE", Long.valueOf(sum(trackedScopes(SESSION, null))));
        // Sessions are looked up again here, so the count and SESSIONSCOPESIZE can differ if
        // sessions come or go in between.
        summary.put("SESSIONCOUNT", Integer.valueOf(trackedScopes(SESSION, null).size()));
        return summary;
    }

    private static long sum(List proxies) {
        long size = 0;
        for (Iterator it = proxies.iterator(); it.hasNext(); ) {
            size += ((MemoryTrackerProxy) it.next()).getSize();
        }
        return size;
    }

    /** A monitored request ended; its allocated bytes go into the top list. */
    public synchronized void requestEnded(RequestMonitorData data, long time, long memory) {
        Struct entry = new Struct();
        entry.put("URI", data.getUri());
        entry.put("TEMPLATEPATH", data.getTemplatePath());
        entry.put("FUNCTIONNAME", "");
        entry.put("STARTTIME", new Date(data.getStartTime()));
        entry.put("TIME", Long.valueOf(time));
        entry.put("MEMORY", Long.valueOf(memory));
        insert(topRequests, entry);
    }

    /** A CFML thread of the tag at the line ended, having allocated memory bytes. */
    public synchronized void threadEnded(String templatePath, int lineNo, String threadName, long memory) {
        Struct entry = new Struct();
        entry.put("TEMPLATEPATH", templatePath);
        entry.put("LINENO", Integer.valueOf(lineNo));
        entry.put("THREADNAME", threadName);
        entry.put("MEMORY", Long.valueOf(memory));
        insert(topThreads, entry);
    }

    /**
     * The caller holds the lock. Ties go after the existing entries, so the earlier of equal
     * entries ranks higher. With maxRecords 3 and [900, 500, 500], a new 500 lands at index 3 and
     * is trimmed off at once.
     */
    private void insert(List list, Map entry) {
        long memory = ((Long) entry.get("MEMORY")).longValue();
        int i = 0;
        while (i < list.size() && ((Long) ((Map) list.get(i)).get("MEMORY")).longValue() >= memory) {
            i++;
        }
        list.add(i, entry);
        // This is a loop, so a lowered maxRecords shrinks the list at the next insert.
        while (list.size() > maxRecords) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * The given list is sorted in place, largest first. Either the list itself or a copy of its
     * first maxRecords entries comes back.
     */
    private List top(List list, final String key) {
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return Long.compare(((Long) ((Map) b).get(key)).longValue(), ((Long) ((Map) a).get(key)).longValue());
            }
        });
        return list.size() > maxRecords ? new ArrayList(list.subList(0, maxRecords)) : list;
    }

    public synchronized List getRequestMemoryUsedDetails(String uri, String functionName) {
        List found = new ArrayList();
        for (Iterator it = topRequests.iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            // The given uri matches either the URI or the template path of an entry, and case is
            // ignored.
            if (uri.equalsIgnoreCase(String.valueOf(entry.get("URI"))) || uri.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH")))) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized List getThreadMemoryUsedDetails(String templatePath, int lineNo) {
        List found = new ArrayList();
        for (Iterator it = topThreads.iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            if (templatePath.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH")))
                    && ((Integer) entry.get("LINENO")).intValue() == lineNo) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized List getTopMemoryUsedRequests() {
        return new ArrayList(topRequests);
    }

    public synchronized List getTopMemoryUsedThreads() {
        return new ArrayList(topThreads);
    }

    /** Takes the record limit; a start of memory tracking starts the top lists afresh. */
    public void load(MonitoringServiceImpl service, boolean enabledChanged) {
        // The limit is read on every load, with 100 as the default.
        maxRecords = (int) Settings.toLongValue(service.getMonitorSettingsInternal(), "maxreportrecords", 100);
        // The lists are cleared while memory monitoring is off, so turning it on starts them
        // empty.
        if (!service.isMemoryMonitoringEnabled()) {
            reset();
        }
    }

    /**
     * Only the top lists are cleared. Tracked scopes stay tracked.
     */
    public synchronized void reset() {
        topRequests.clear();
        topThreads.clear();
    }

    public synchronized void resetTopMemoryUsedRequests() {
        topRequests.clear();
    }

    /** Sessions are measured when asked; nothing of them is kept to reset. */
    public void resetTopMemoryUsedSessions() {
    }

    public synchronized void resetTopMemoryUsedThreads() {
        topThreads.clear();
    }
}
