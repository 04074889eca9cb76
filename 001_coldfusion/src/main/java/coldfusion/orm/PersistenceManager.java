package coldfusion.orm;

/**
 * Loads, saves and deletes the persistent components of an application.
 */
public interface PersistenceManager {
}
