package coldfusion.monitor.util;

import coldfusion.monitor.MonitoringServiceImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitoring data of the request on the current thread.
 */
public class RequestMonitorData {

    /**
     * current holds the data of the request on this thread; active maps every thread with set-up
     * data to it, so other threads can list the requests in flight.
     */
    private static final ThreadLocal current = new ThreadLocal();
    private static final Map active = new ConcurrentHashMap();
    private static volatile MonitoringServiceImpl service;

    private final Thread thread;
    private final long startTime;
    private volatile boolean doMonitor;
    private volatile boolean aborted;
    private String uri;
    private String templatePath;
    private long startAllocated = -1;
    private String parentThreadName;
    private int lineNo;
    private final Map functionCalls = new LinkedHashMap();
    private final Deque functionStarts = new ArrayDeque();

    /**
     * startTime is taken here, so it is the moment of setup.
     */
    private RequestMonitorData(Thread thread) {
        this.thread = thread;
        this.startTime = System.currentTimeMillis();
    }

    public static RequestMonitorData setup() {
        RequestMonitorData data = new RequestMonitorData(Thread.currentThread());
        current.set(data);
        // A second setup on the same thread replaces that thread's entry in active.
        active.put(data.thread, data);
        return data;
    }

    public static RequestMonitorData getCurrent() {
        return (RequestMonitorData) current.get();
    }

    public static void teardown() {
        RequestMonitorData data = getCurrent();
        // Cleared so that the next request on a reused thread does not see this data. Teardown
        // without a setup does nothing.
        current.remove();
        if (data != null) {
            active.remove(data.thread);
        }
    }

    public static void load(MonitoringServiceImpl monitoringService) {
        service = monitoringService;
    }

    public static MonitoringServiceImpl getMonitoringService() {
        return service;
    }

    /** The data of every request that is set up now. */
    public static Collection getActiveRequests() {
        return new ArrayList(active.values());
    }

    public void setDoMonitor(boolean doMonitor) {
        this.doMonitor = doMonitor;
    }

    public boolean isDoMonitor() {
        return doMonitor;
    }

    /** The request's URI and template; the memory it allocates is counted from here when asked. */
    public void setRequest(String uri, String templatePath, boolean trackMemory) {
        this.uri = uri;
        this.templatePath = templatePath;
        // -1 marks memory as untracked, and it is also what allocatedBytes gives where the JVM
        // cannot tell.
        this.startAllocated = trackMemory ? allocatedBytes(thread) : -1;
    }

    /** Marks this data as a CFML thread's, started by the request on the parent thread. */
    public void setCFThread(String parentThreadName, int lineNo) {
        this.parentThreadName = parentThreadName;
        this.lineNo = lineNo;
    }

    /** The thread name of the request that started this CFML thread; null for a request. */
    public String getParentThreadName() {
        return parentThreadName;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getUri() {
        return uri;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    /** Bytes the request's thread allocated since the request began; 0 when not tracked. */
    public long getAllocatedBytes() {
        if (startAllocated < 0) {
            return 0;
        }
        // The clamp keeps the result at 0 or more: if counting stops and allocatedBytes returns -1
        // after a start of 5000, the difference -5001 becomes 0.
        return Math.max(0, allocatedBytes(thread) - startAllocated);
    }

    /** The bytes the thread allocated in its life, or -1 where the JVM does not tell. */
    public static long allocatedBytes(Thread t) {
        java.lang.management.ThreadMXBean bean = java.lang.management.ManagementFactory.getThreadMXBean();
        if (bean instanceof com.sun.management.ThreadMXBean) {
            return ((com.sun.management.ThreadMXBean) bean).getThreadAllocatedBytes(t.getId());
        }
        return -1;
    }

    public void setAborted() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public Thread getThread() {
        return thread;
    }

    public long getStartTime() {
        return startTime;
    }

    /** A built-in function was called: it counts as called at once, its time when it ends. */
    public synchronized void functionStarted(String functionName) {
        // The call is counted at its start, so a call that throws leaves calls greater than
        // completed.
        functionStat(functionName).calls++;
        functionStarts.push(new Object[] {functionName, Long.valueOf(System.nanoTime())});
    }

    /**
     * A built-in function returned. Starts above its own start are of calls that threw and never
     * ended; they are dropped. An end without a start is ignored.
     */
    public synchronized void functionEnded(String functionName) {
        // push adds at the head and the iterator starts there, so this finds the newest open start
        // of the name. Names are compared ignoring case, as in functionStat.
        for (Iterator it = functionStarts.iterator(); it.hasNext(); ) {
            Object[] start = (Object[]) it.next();
            if (((String) start[0]).equalsIgnoreCase(functionName)) {
                // Pops the entries above the match and then the match itself. With starts A, B, C
                // (C newest), the end of A pops C, B and A; the time of B and C is never added.
                while (functionStarts.pop() != start) {
                }
                FunctionStat stat = functionStat(functionName);
                stat.completed++;
                stat.totalNanos += System.nanoTime() - ((Long) start[1]).longValue();
                return;
            }
        }
    }

    private FunctionStat functionStat(String functionName) {
        // The key ignores case. The stat keeps the spelling of the first call.
        String key = functionName.toUpperCase();
        FunctionStat stat = (FunctionStat) functionCalls.get(key);
        if (stat == null) {
            stat = new FunctionStat(functionName);
            functionCalls.put(key, stat);
        }
        return stat;
    }

    /** The built-in functions this request called, in the order first called. */
    public synchronized List getFunctionCalls() {
        List list = new ArrayList();
        for (Iterator it = functionCalls.values().iterator(); it.hasNext(); ) {
            // Copies are taken under the lock, so the caller's list does not change as the request
            // goes on.
            list.add(((FunctionStat) it.next()).copy());
        }
        return list;
    }

    /** Calls of one built-in function: how many started, how many returned, their time. */
    public static class FunctionStat {
        public final String name;
        public long calls;
        public long completed;
        public long totalNanos;

        FunctionStat(String name) {
            this.name = name;
        }

        FunctionStat copy() {
            FunctionStat c = new FunctionStat(name);
            c.add(this);
            return c;
        }

        public void add(FunctionStat other) {
            calls += other.calls;
            completed += other.completed;
            totalNanos += other.totalNanos;
        }
    }
}
