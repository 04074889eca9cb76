package coldfusion.orm.search;

/**
 * Keeps the full-text index of persistent entities in step with their transactions. No search
 * engine is installed here: there is no instance, and ORMSearch/ORMIndex report that search is
 * not configured.
 */
public class ORMSearchManager {

    /** The search manager, or null when no search engine is configured (always, here). */
    public static ORMSearchManager getInstance() {
        // Callers have to test for null, since every hook below needs an instance.
        return null;
    }

    // with no instance, the hooks below are never called: nothing is indexed to commit, roll back or close

    public void onCommit() {
    }

    public void onRollBack() {
    }

    public void onPageRequestEnd(Throwable t) {
    }

    public void onRequestEnd() {
    }
}
