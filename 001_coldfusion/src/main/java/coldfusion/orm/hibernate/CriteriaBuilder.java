package coldfusion.orm.hibernate;

import java.util.Map;

import org.hibernate.Criteria;

/**
 * Builds a Hibernate criteria query for an entity from field values, an order and options.
 */
public class CriteriaBuilder {

    private final CFCMetadataImpl cfcMetadata;
    private final String datasource;

    public CriteriaBuilder(CFCMetadataImpl cfcMetadata, String datasource) {
        this.cfcMetadata = cfcMetadata;
        this.datasource = datasource;
    }

    public void addField(String name, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addFields(Map nameVsValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addOrderBy(String orderBy, boolean ignoreCase) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addOptions(Map options) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Criteria getCriteria() {
        throw new UnsupportedOperationException("not written yet");
    }
}
