package coldfusion.orm.hibernate;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * A Hibernate session opened for a datasource of an application's ORM configuration.
 */
public class SessionWrapper extends SessionDelegatorBaseImpl {

    private final HibernateConfiguration config;
    private final String datasource;

    public SessionWrapper(HibernateConfiguration config, Session session, String datasource) {
        super((SessionImplementor) session, session);
        this.config = config;
        this.datasource = datasource;
    }

    public void attachTransactionToSession() {
        throw new UnsupportedOperationException("not written yet");
    }
}
