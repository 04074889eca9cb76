package coldfusion.orm.hibernate;

import coldfusion.runtime.ApplicationException;

import org.hibernate.HibernateException;

/**
 * A Hibernate session failed while it saved, loaded or deleted an entity.
 */
public class HibernateSessionException extends ApplicationException {

    /**
     * The Hibernate failure is passed up as this error's cause.
     */
    public HibernateSessionException(HibernateException cause) {
        super(cause);
    }
}
