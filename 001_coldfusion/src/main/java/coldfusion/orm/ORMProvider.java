package coldfusion.orm;

import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;

/**
 * Gives the persistence manager of the current application.
 */
public class ORMProvider {

    private static final ORMProvider instance = new ORMProvider();

    public static ORMProvider getDefault() {
        return instance;
    }

    /** The current application's persistence manager, or null when it has no ORM configuration. */
    public PersistenceManager getCurrentPersistenceManager() {
        // Each call looks the configuration up again. Unlike ORMUtils, a missing configuration
        // gives null, not an exception.
        HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
        return config == null ? null : config.getPersistenceManager();
    }
}
