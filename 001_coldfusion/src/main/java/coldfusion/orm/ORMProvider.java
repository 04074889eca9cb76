package coldfusion.orm;

/**
 * Gives the persistence manager of the current application.
 */
public class ORMProvider {

    public static ORMProvider getDefault() {
        throw new UnsupportedOperationException("not written yet");
    }

    public PersistenceManager getCurrentPersistenceManager() {
        throw new UnsupportedOperationException("not written yet");
    }
}
