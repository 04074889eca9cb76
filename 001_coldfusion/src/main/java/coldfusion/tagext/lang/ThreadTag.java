package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplatePage;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.thread.CFThreadEventListener;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The cfthread tag and the thread functions. The compiler wraps the tag's body into a function,
 * which the thread runs: in a page context of its own over the page's variables, with its THREAD
 * scope (name, status, starttime, elapsedtime, output, error, priority and what the body sets) and
 * its ATTRIBUTES scope (deep copies of the tag's other attributes). The page sees each thread scope by the
 * thread's name and in its CFTHREAD scope.
 */
public class ThreadTag extends GenericTag implements FunctionGeneratorTag {

    /** A thread's scope, with the Java thread running it. */
    public static class ThreadScope extends coldfusion.runtime.LocalScope {
        private static final long serialVersionUID = 1L;

        /**
         * Not serialized with the scope, so it is null in a deserialized copy.
         */
        transient Thread thread;
    }

    /** No thread of the page has the name. */
    public static class ThreadNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ThreadNotFoundException(String name) {
            msg = "The thread " + name + " was not found in this page.";
        }
    }

    /** A thread of the name runs already. */
    public static class DuplicateThreadException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public DuplicateThreadException(String name) {
            msg = "A thread named " + name + " is already running in this page.";
        }
    }

    /**
     * Numbers the unnamed threads cfthread1, cfthread2, and so on. It is shared by all pages, is
     * guarded by ThreadTag.class and never resets.
     */
    private static int count;

    /** The CFTHREAD scope of the page context: the thread scopes by name. */
    private static Map threads(NeoPageContext pc) {
        // Created on the first thread of the page context and reused afterwards.
        Map scope = pc.getScope("CFTHREAD");
        if (scope == null) {
            scope = new Struct();
            pc.putScope("CFTHREAD", scope);
        }
        return scope;
    }

    /**
     * Runs a cfthread tag (at line of the page's template) of page: action run (the default) starts body in a new thread, join,
     * sleep (duration ms) and terminate act on the threads named. describe turns an error of the
     * body into the struct of the thread's ERROR.
     */
    public static void threadTag(CFPage page, int line, Map attributes, Consumer<CFPage> body,
                                 Function<Throwable, Object> describe) throws InterruptedException {
        Struct attrs = new Struct();
        // A copy, so that take can remove keys without changing the caller's map.
        attrs.putAll(attributes);
        // take removes each known attribute. Only the other attributes are left to become the
        // thread's ATTRIBUTES scope.
        String action = Cast._String(take(attrs, "action", "run")).toLowerCase();
        String name = (String) take(attrs, "name", null);
        if (action.equals("join")) {
            // A timeout of 0 waits with no limit. The value is truncated to whole ms, so "1.9"
            // waits 1 ms.
            threadJoin(name, (long) Cast._double(take(attrs, "timeout", "0")));
        } else if (action.equals("sleep")) {
            // Thread.sleep throws IllegalArgumentException for a negative duration.
            Thread.sleep((long) Cast._double(take(attrs, "duration", "0")));
        } else if (action.equals("terminate")) {
            threadTerminate(name);
        } else {
            String priority = Cast._String(take(attrs, "priority", "NORMAL")).toUpperCase();
            // Locked so that concurrent requests never draw the same number.
            synchronized (ThreadTag.class) {
                name = name != null ? name : "cfthread" + ++count;
            }
            try {
                // the attributes are passed by value: the thread gets deep copies
                attrs = (Struct) attrs.duplicate(null);
            } catch (IllegalAccessException e) {
                throw new ApplicationException(e);
            }
            run(page, line, name, priority, attrs, body, describe);
        }
    }

    private static Object take(Map attrs, String key, Object dflt) {
        // Keys are matched without regard to case. Only the first match is removed and returned.
        for (Iterator it = attrs.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            if (key.equalsIgnoreCase(String.valueOf(k))) {
                Object v = attrs.get(k);
                it.remove();
                return v;
            }
        }
        return dflt;
    }

    private static void run(CFPage page, int line, String name, String priority, Struct attributes, Consumer<CFPage> body,
                             Function<Throwable, Object> describe) {
        NeoPageContext parent = page.pageContext;
        Map threads = threads(parent);
        // A name can be reused once its earlier thread has ended, and the new scope then replaces
        // the old one.
        ThreadScope existing = (ThreadScope) NeoPageContext.getKey(threads, name);
        if (existing != null && existing.thread.isAlive()) {
            throw new DuplicateThreadException(name);
        }
        final ThreadScope scope = new ThreadScope();
        scope.put("name", name);
        scope.put("status", "NOT_STARTED");
        scope.put("priority", priority);
        scope.put("output", "");
        scope.put("elapsedtime", Double.valueOf(0));
        // The scope is published in CFTHREAD and in the variables scope before the thread starts,
        // so join and terminate find it at once.
        threads.put(name, scope);
        parent.getVariableScope().put(name, scope);
        // FusionContext is per Java thread. These values are read on the request thread and copied
        // into a new context inside the thread.
        FusionContext parentContext = FusionContext.getCurrent();
        String appName = parentContext == null ? null : parentContext.getApplicationName();
        AppHelper appHelper = parentContext == null ? null : parentContext.getAppHelper();
        String pagePath = page.getPagePath();
        String parentName = Thread.currentThread().getName();
        scope.thread = new Thread(() -> {
            long start = System.currentTimeMillis();
            RequestMonitorEventProcessor.onThreadStart(parentName, pagePath, line);
            FusionContext fc = new FusionContext();
            fc.setApplicationName(appName);
            fc.setAppHelper(appHelper);
            fc.setPagePath(pagePath);
            FusionContext.setCurrent(fc);
            StringWriter output = new StringWriter();
            NeoPageContext pc = new NeoPageContext();
            // The body writes to its own StringWriter. That text becomes OUTPUT when the thread
            // ends.
            pc.initializeThread(parent, output, scope, attributes);
            // the body's function-local scope (var, local)
            pc.setFrame(new NeoPageContext.Frame(new coldfusion.runtime.LocalScope(), null, null, null, null));
            TemplatePage threadPage = new TemplatePage(pagePath, null);
            threadPage.pageContext = pc;
            pc.setPage(threadPage);
            // A terminate that arrives before this point has already set TERMINATED. Only
            // NOT_STARTED moves to RUNNING.
            synchronized (scope) {
                if ("NOT_STARTED".equals(scope.get("status"))) {
                    scope.put("status", "RUNNING");
                }
            }
            scope.put("starttime", new java.util.Date(start));
            Throwable error = null;
            List listeners = EventListeners.getCFThreadEventListeners();
            try {
                for (int i = 0; i < listeners.size(); i++) {
                    ((CFThreadEventListener) listeners.get(i)).onCFThreadStart();
                }
                // A thread interrupted before its body starts (terminated early) skips the body.
                if (body != null && !Thread.currentThread().isInterrupted()) {
                    body.accept(threadPage);
                }
            } catch (Throwable t) {
                // Every Throwable is kept, so any failure of the body ends as a TERMINATED status
                // with an ERROR.
                error = t;
            } finally {
                pc.release();
                // Locked against a concurrent terminate. A terminated thread keeps TERMINATED and
                // gets no ERROR, while OUTPUT and ELAPSEDTIME are always set.
                synchronized (scope) {
                    scope.put("output", output.toString());
                    scope.put("elapsedtime", Double.valueOf(System.currentTimeMillis() - start));
                    if (!"TERMINATED".equals(scope.get("status"))) {
                        if (error != null) {
                            scope.put("error", describe.apply(error));
                        }
                        // An error also ends as TERMINATED; only a body that finishes without
                        // error reaches COMPLETED.
                        scope.put("status", error != null ? "TERMINATED" : "COMPLETED");
                    }
                }
                for (int i = 0; i < listeners.size(); i++) {
                    ((CFThreadEventListener) listeners.get(i)).onCFThreadEnd(error);
                }
                FusionContext.setCurrent(null);
                RequestMonitorEventProcessor.onThreadEnd();
            }
        }, "cfthread " + name);
        // A daemon thread does not keep the JVM running.
        scope.thread.setDaemon(true);
        // HIGH and LOW map to the extreme Java priorities. Any other value runs at normal
        // priority.
        scope.thread.setPriority(priority.equals("HIGH") ? Thread.MAX_PRIORITY
                : priority.equals("LOW") ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
        scope.thread.start();
    }

    private static ThreadScope find(Map threads, String name) {
        // The name is trimmed, so a list such as "a, b" works. The error message shows the name as
        // given.
        ThreadScope scope = (ThreadScope) NeoPageContext.getKey(threads, name.trim());
        if (scope == null) {
            throw new ThreadNotFoundException(name);
        }
        return scope;
    }

    private static NeoPageContext pageContext() {
        return FusionContext.getCurrent().pageContext;
    }

    /** Waits for the threads named (a list; null for all threads of the page), at most timeout ms (0: no limit). */
    public static void threadJoin(String names, long timeout) {
        Map threads = threads(pageContext());
        // With no names, all the page's threads are joined, as they stand at the time of the call.
        List list = names == null ? new java.util.ArrayList(threads.keySet()) : CFPage.ListToArray(names, ",");
        // A single deadline is shared by all the threads. For example, a timeout of 1000 over
        // three threads waits about 1000 ms in all, not 3000.
        long end = System.currentTimeMillis() + timeout;
        try {
            for (int i = 0; i < list.size(); i++) {
                ThreadScope scope = find(threads, (String) list.get(i));
                long left = end - System.currentTimeMillis();
                if (timeout <= 0) {
                    scope.thread.join();
                } else if (left > 0) {
                    scope.thread.join(left);
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the remaining joins are skipped.
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the named thread: it is interrupted (a sleep or wait in it ends) and its status is TERMINATED. */
    public static void threadTerminate(String name) {
        ThreadScope scope = find(threads(pageContext()), name);
        synchronized (scope) {
            // A thread that has completed keeps its COMPLETED status, but it is still interrupted.
            if (!"COMPLETED".equals(scope.get("status"))) {
                scope.put("status", "TERMINATED");
            }
        }
        // This only interrupts the thread. A body that neither blocks nor checks for interruption
        // runs on to its end.
        scope.thread.interrupt();
    }
}
