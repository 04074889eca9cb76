package coldfusion.runtime;

import coldfusion.thread.CFThreadEventListener;

/**
 * The registry of listeners for application, request, transaction and cfthread events.
 */
public class EventListeners {

    public static void addApplicationEventListener(ApplicationEventListener listener) {
        throw new UnsupportedOperationException("not written yet");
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
