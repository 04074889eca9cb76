package coldfusion.orm.hibernate;

import coldfusion.orm.ORMUtils;
import coldfusion.runtime.Cast;

import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Builds a Hibernate criteria query for an entity from field values, an order and options.
 * Property names are matched without regard to case; values are converted to the property's type.
 */
public class CriteriaBuilder {

    private final CFCMetadataImpl cfcMetadata;
    private final String datasource;
    private final Criteria criteria;

    public CriteriaBuilder(CFCMetadataImpl cfcMetadata, String datasource) {
        this.cfcMetadata = cfcMetadata;
        this.datasource = datasource;
        // The criteria belong to the session this datasource has at construction.
        criteria = HibernateSessionManager.getInstance().getSession(datasource).createCriteria(cfcMetadata.getEntityName());
    }

    private String property(String name) {
        String p = cfcMetadata.getPropertyName(name);
        // A name the component does not declare is passed through as written.
        return p == null ? name : p;
    }

    /** The property equals value (is null for a null value). */
    public void addField(String name, Object value) {
        if (value == null) {
            criteria.add(Restrictions.isNull(property(name)));
        } else {
            // The value is converted to the property's Java type. An unknown property converts to
            // String.
            criteria.add(Restrictions.eq(property(name), ORMUtils.getTypedValue(value, cfcMetadata.getPropertyType(name))));
        }
    }

    public void addFields(Map nameVsValue) {
        for (Object key : nameVsValue.keySet()) {
            addField(key.toString(), nameVsValue.get(key));
        }
    }

    /** orderBy: "property [asc|desc]" items separated by commas. */
    public void addOrderBy(String orderBy, boolean ignoreCase) {
        String[] items = orderBy.split(",");
        for (String item : items) {
            String[] words = item.trim().split("\\s+");
            // Only a second word "desc" sorts descending, and further words are ignored. For
            // example, "name desc, id" sorts by name descending, then by id ascending.
            Order order = words.length > 1 && words[1].equalsIgnoreCase("desc") ? Order.desc(property(words[0])) : Order.asc(property(words[0]));
            criteria.addOrder(ignoreCase ? order.ignoreCase() : order);
        }
    }

    /** maxResults, offset, timeout, cacheable and cachename (case-insensitive keys). */
    public void addOptions(Map options) {
        // Keys other than the five options are ignored.
        for (Object k : options.keySet()) {
            String key = k.toString();
            Object value = options.get(k);
            if (key.equalsIgnoreCase(HibernatePersistenceManager.MAX_RESULTS)) {
                criteria.setMaxResults(Cast._int(value));
            } else if (key.equalsIgnoreCase(HibernatePersistenceManager.OFFSET)) {
                criteria.setFirstResult(Cast._int(value));
            } else if (key.equalsIgnoreCase(HibernatePersistenceManager.TIMEOUT)) {
                criteria.setTimeout(Cast._int(value));
            } else if (key.equalsIgnoreCase(HibernatePersistenceManager.CACHEABLE)) {
                criteria.setCacheable(Cast._boolean(value));
            } else if (key.equalsIgnoreCase(HibernatePersistenceManager.CACHE_REGION)) {
                criteria.setCacheRegion(value.toString());
            }
        }
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
