package coldfusion.thread;

/**
 * Told when a CFML thread starts and ends.
 */
public interface CFThreadEventListener {

    void onCFThreadStart();

    void onCFThreadEnd(Throwable t);
}
