package coldfusion.orm.hibernate;

import coldfusion.orm.ORMSettings;

import org.hibernate.SessionFactory;

/**
 * The Hibernate configuration of an application: its entities, their datasources and session
 * factories.
 */
public class HibernateConfiguration {

    public String getDataSource() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getDataSource(String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public SessionFactory getSessionFactory() {
        throw new UnsupportedOperationException("not written yet");
    }

    public SessionFactory getSessionFactory(String datasource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getEntityName(String cfcName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getExactEntityName(String componentName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCFCName(String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getCFCMetadataForEntity(String entityName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ORMSettings getORMSettings() {
        throw new UnsupportedOperationException("not written yet");
    }
}
