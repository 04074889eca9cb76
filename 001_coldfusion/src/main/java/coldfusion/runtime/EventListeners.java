package coldfusion.runtime;

import coldfusion.thread.CFThreadEventListener;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of listeners for application, request, transaction and cfthread events.
 */
public class EventListeners {

    /**
     * Iteration walks a snapshot, so a listener added during a firing causes no
     * ConcurrentModificationException and is not called by that firing.
     */
    private static final List applicationListeners = new CopyOnWriteArrayList();
    private static final List requestListeners = new CopyOnWriteArrayList();
    private static final List transactionListeners = new CopyOnWriteArrayList();
    private static final List threadListeners = new CopyOnWriteArrayList();

    public static void addApplicationEventListener(ApplicationEventListener listener) {
        applicationListeners.add(listener);
    }

    public static void addRequestEventListener(RequestEventListener listener) {
        requestListeners.add(listener);
    }

    public static void addTransactionEventListener(TransactionEventListener listener) {
        transactionListeners.add(listener);
    }

    public static void addCFThreadEventListener(CFThreadEventListener listener) {
        threadListeners.add(listener);
    }

    /**
     * The live list is returned, not a copy.
     */
    public static List getApplicationEventListeners() {
        return applicationListeners;
    }

    public static List getTransactionEventListeners() {
        return transactionListeners;
    }

    public static List getCFThreadEventListeners() {
        return threadListeners;
    }

    /** Tells the request listeners that a request starts. */
    public static void fireRequestStart() {
        for (Iterator i = requestListeners.iterator(); i.hasNext();) {
            RequestEventListener l = (RequestEventListener) i.next();
            // Each listener gets the request start before the page start; an exception stops the
            // listeners after it.
            l.onRequestStart();
            l.onPageRequestStart();
        }
    }

    /** Tells the request listeners that the request's page ran, with its error or null. */
    public static void fireRequestEnd(Throwable t) {
        for (Iterator i = requestListeners.iterator(); i.hasNext();) {
            RequestEventListener l = (RequestEventListener) i.next();
            // The page end comes before the request end, the reverse of the start order.
            l.onPageRequestEnd(t);
            l.onRequestEnd();
        }
    }
}
