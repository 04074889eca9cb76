package coldfusion.runtime;

import coldfusion.thread.CFThreadEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of listeners for application, request, transaction and cfthread events.
 */
public class EventListeners {

    private static final List applicationListeners = new CopyOnWriteArrayList();

    public static void addApplicationEventListener(ApplicationEventListener listener) {
        applicationListeners.add(listener);
    }

    public static List getApplicationEventListeners() {
        return applicationListeners;
    }

    public static void addRequestEventListener(RequestEventListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addTransactionEventListener(TransactionEventListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addCFThreadEventListener(CFThreadEventListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
