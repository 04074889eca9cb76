package coldfusion.monitor.active;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reports the requests, CFML threads and sessions that are active now: the requests and threads
 * that the page servlet and the thread tag reported as begun and not yet ended, and the sessions
 * that the memory monitor tracks.
 */
public class ActiveRequestMonitor {

    /** The active requests (cfThreads false) or CFML threads (true). */
    private static List active(boolean cfThreads) {
        List found = new ArrayList();
        for (Iterator it = RequestMonitorData.getActiveRequests().iterator(); it.hasNext(); ) {
            RequestMonitorData data = (RequestMonitorData) it.next();
            // Only CFML threads have a parent thread name. Comparing with cfThreads keeps just the
            // one kind asked for.
            if ((data.getParentThreadName() != null) == cfThreads) {
                found.add(data);
            }
        }
        return found;
    }

    private static RequestMonitorData find(String threadName, boolean cfThread) {
        for (Iterator it = active(cfThread).iterator(); it.hasNext(); ) {
            RequestMonitorData data = (RequestMonitorData) it.next();
            // Thread names are matched as given. If two active entries share a name, the first in
            // getActiveRequests order wins.
            if (data.getThread().getName().equals(threadName)) {
                return data;
            }
        }
        return null;
    }

    private static Map toMap(RequestMonitorData data) {
        Struct map = new Struct();
        map.put("THREADNAME", data.getThread().getName());
        map.put("URI", data.getUri());
        map.put("TEMPLATEPATH", data.getTemplatePath());
        map.put("STARTTIME", new Date(data.getStartTime()));
        // Measured at the moment of the call, so the same request shows a larger figure on each
        // call.
        map.put("ELAPSEDTIME", Long.valueOf(System.currentTimeMillis() - data.getStartTime()));
        map.put("ABORTED", Boolean.valueOf(data.isAborted()));
        // Only CFML threads get PARENTTHREADNAME and LINENO. Request maps have neither key.
        if (data.getParentThreadName() != null) {
            map.put("PARENTTHREADNAME", data.getParentThreadName());
            map.put("LINENO", Integer.valueOf(data.getLineNo()));
        }
        return map;
    }

    /**
     * Asks the thread to stop: it is marked aborted and interrupted, which ends the waits it is
     * in. False when no such CFML thread is active.
     */
    public boolean abortCFThread(String javaThreadName) {
        return abort(find(javaThreadName, true));
    }

    public boolean abortRequest(String threadName) {
        return abort(find(threadName, false));
    }

    private static boolean abort(RequestMonitorData data) {
        if (data == null) {
            return false;
        }
        // The thread is marked before it is interrupted, so when the interrupt wakes it the abort
        // flag is already set. An interrupt only ends blocking waits such as sleep, wait or join.
        // A thread busy computing runs on until it checks the flag.
        data.setAborted();
        data.getThread().interrupt();
        return true;
    }

    public List getActiveCFThreads(String requestThreadName) {
        List list = new ArrayList();
        for (Iterator it = active(true).iterator(); it.hasNext(); ) {
            RequestMonitorData data = (RequestMonitorData) it.next();
            // Every CFML thread has a parent name, so this equals is never called on null. A null
            // requestThreadName matches nothing.
            if (data.getParentThreadName().equals(requestThreadName)) {
                list.add(toMap(data));
            }
        }
        return list;
    }

    public int getActiveSessionCount(String cfApplicationName) {
        return sessions(cfApplicationName).size();
    }

    private static List sessions(String cfApplicationName) {
        MonitoringServiceImpl service = RequestMonitorData.getMonitoringService();
        // Without a monitoring service there are no tracked sessions or logins, so this gives an
        // empty list and getLoggedInUserCount gives 0.
        if (service == null) {
            return new ArrayList();
        }
        return service.getMemoryMonitor().getTrackedSessions(cfApplicationName);
    }

    public List getAllActiveCFThreads() {
        List list = new ArrayList();
        for (Iterator it = active(true).iterator(); it.hasNext(); ) {
            list.add(toMap((RequestMonitorData) it.next()));
        }
        return list;
    }

    public List getAllActiveRequests() {
        List list = new ArrayList();
        for (Iterator it = active(false).iterator(); it.hasNext(); ) {
            list.add(toMap((RequestMonitorData) it.next()));
        }
        return list;
    }

    /** The active sessions of the application (of all when null): APPNAME, SESSIONID and SIZE. */
    public List getAllActiveSessions(String cfApplicationName) {
        return sessions(cfApplicationName);
    }

    /** The CFML thread's figures and where it is now (its stack). Null when it is not active. */
    public Map getCFThreadDetail(String javaThreadName) {
        RequestMonitorData data = find(javaThreadName, true);
        if (data == null) {
            return null;
        }
        Map map = toMap(data);
        StringBuilder stack = new StringBuilder();
        // The stack and the state are read at different moments while the thread runs, so they
        // need not agree.
        StackTraceElement[] frames = data.getThread().getStackTrace();
        for (int i = 0; i < frames.length; i++) {
            stack.append(frames[i]).append('\n');
        }
        map.put("STACKTRACE", stack.toString());
        map.put("STATE", data.getThread().getState().toString());
        return map;
    }

    /** CFML threads run at once when started; none waits in a queue. */
    public Map getCFThreadQueueStats() {
        Struct stats = new Struct();
        stats.put("THREADSRUNNING", Integer.valueOf(active(true).size()));
        stats.put("THREADSQUEUED", Integer.valueOf(0));
        return stats;
    }

    /** The users logged in: the logins the memory monitor tracks. */
    public int getLoggedInUserCount() {
        MonitoringServiceImpl service = RequestMonitorData.getMonitoringService();
        return service == null ? 0 : service.getMemoryMonitor().getTrackedLoginCount();
    }

    /**
     * REQRUNNING, the requests running now; REQQUEUED, those waiting: requests wait in the servlet
     * container's own queue before they reach the page servlet, so the monitor sees none waiting.
     */
    public Map getRequestQueueStats() {
        Struct stats = new Struct();
        stats.put("REQRUNNING", Integer.valueOf(active(false).size()));
        stats.put("REQQUEUED", Integer.valueOf(0));
        return stats;
    }
}
