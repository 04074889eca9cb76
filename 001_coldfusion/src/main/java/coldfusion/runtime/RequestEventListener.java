package coldfusion.runtime;

/**
 * Told when a request and its page start and end.
 */
public interface RequestEventListener {

    void onRequestStart();

    void onRequestEnd();

    void onPageRequestStart();

    /**
     * Paired with onPageRequestStart. t is the Throwable handed over for the page's end.
     */
    void onPageRequestEnd(Throwable t);
}
