package coldfusion.orm.hibernate;

/**
 * Gives the Hibernate configuration of the current application.
 */
public class ConfigurationManager {

    public static HibernateConfiguration getCurrentConfiguration() {
        throw new UnsupportedOperationException("not written yet");
    }
}
