package coldfusion.orm.search;

/**
 * Keeps the full-text index of persistent entities in step with their transactions.
 */
public class ORMSearchManager {

    public static ORMSearchManager getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onCommit() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onRollBack() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onPageRequestEnd(Throwable t) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onRequestEnd() {
        throw new UnsupportedOperationException("not written yet");
    }
}
