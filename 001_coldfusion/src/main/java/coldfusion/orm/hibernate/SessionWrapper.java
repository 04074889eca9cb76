package coldfusion.orm.hibernate;

import org.hibernate.Session;
import org.hibernate.engine.jdbc.spi.LogicalConnectionImplementor;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * A Hibernate session opened for a datasource of an application's ORM configuration.
 */
public class SessionWrapper extends SessionDelegatorBaseImpl {

    private final HibernateConfiguration config;
    private final String datasource;

    public SessionWrapper(HibernateConfiguration config, Session session, String datasource) {
        // The session must also be a SessionImplementor; any other Session fails this cast.
        super((SessionImplementor) session, session);
        this.config = config;
        this.datasource = datasource;
    }

    /**
     * Binds the session to the running cftransaction: the connection it holds, if any, is given
     * back, so that its next statements take the transaction's connection (see
     * HibernateConfiguration.DatasourceConnections) and commit or roll back with it.
     */
    public void attachTransactionToSession() {
        LogicalConnectionImplementor con = getTransactionCoordinator().getJdbcCoordinator().getLogicalConnection();
        // Hibernate cannot reacquire a connection the caller supplied, so that one is kept. With
        // no physical connection there is nothing to give back.
        if (!con.isUserSuppliedConnection() && con.isPhysicallyConnected()) {
            con.releaseConnection();
        }
    }
}
