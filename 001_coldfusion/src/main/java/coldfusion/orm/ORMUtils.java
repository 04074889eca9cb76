package coldfusion.orm;

import coldfusion.filter.FusionContext;
import coldfusion.orm.hibernate.CFCMetadataImpl;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.hibernate.HibernatePersistenceManager;
import coldfusion.orm.hibernate.HibernateSessionManager;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The CFML ORM functions and the value conversions they share.
 */
public class ORMUtils {

    /**
     * Every ORM function goes through here, so an application without ORM configuration fails with
     * ORMNotConfiguredException before any work is done.
     */
    private static HibernateConfiguration config() {
        HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
        if (config == null) {
            throw new ORMNotConfiguredException();
        }
        return config;
    }

    private static HibernatePersistenceManager pm() {
        return config().getPersistenceManager();
    }

    private static HibernateSessionManager sessions() {
        // Called only for its check; the session manager is a single instance shared by all
        // applications.
        config();
        return HibernateSessionManager.getInstance();
    }

    /** The search functions need a search engine; none is configured here (ORMSearchManager has no instance). */
    private static ApplicationException searchNotEnabled() {
        return new ORMSearchNotEnabledException();
    }

    public static void ORMIndex() {
        // Every search and index function throws, whatever its arguments.
        throw searchNotEnabled();
    }

    public static void ORMIndex(Object entityNameOrInstance) {
        throw searchNotEnabled();
    }

    public static void ORMIndexPurge() {
        throw searchNotEnabled();
    }

    public static void ORMIndexPurge(String entityName) {
        throw searchNotEnabled();
    }

    public static Object ORMSearch(String query, String entityName) {
        throw searchNotEnabled();
    }

    public static Object ORMSearch(String query, String entityName, Object fieldNames) {
        throw searchNotEnabled();
    }

    public static Object ORMSearch(String query, String entityName, Object fieldNames, Map options) {
        throw searchNotEnabled();
    }

    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected) {
        throw searchNotEnabled();
    }

    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames) {
        throw searchNotEnabled();
    }

    public static Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames, Map options) {
        throw searchNotEnabled();
    }

    public static void clearSession() {
        sessions().clearCurrentSession();
    }

    public static void clearSession(String datasource) {
        sessions().clearCurrentSession(datasource);
    }

    public static void closeAllSessions() {
        sessions().closeAllCurrentSessions();
    }

    public static void closeSession() {
        sessions().closeSession();
    }

    public static void closeSession(String datasource) {
        sessions().closeSession(datasource);
    }

    public static void entityDelete(Object obj) {
        pm().delete(obj);
    }

    public static List entityLoad(String componentName) {
        return pm().load(componentName);
    }

    /** The entities with the values of a struct, or the entity of an id (in a list, empty when none). */
    public static List entityLoad(String componentName, Object idOrnameVsValue) {
        // The cast holds because a false third argument never takes the unique path.
        return (List) entityLoad(componentName, idOrnameVsValue, Boolean.FALSE);
    }

    /** The third argument is unique (true: the one entity, or null), an order by, or options. */
    public static Object entityLoad(String componentName, Object idOrnameVsValue, Object orderByOrUniqueOrOptions) {
        Object third = orderByOrUniqueOrOptions;
        // unique is true only for a boolean-like third argument that is true; null, an order by or
        // options leave it false.
        boolean unique = isBoolean(third) && Cast._boolean(third);
        if (idOrnameVsValue instanceof Map) {
            Map nameVsValue = (Map) idOrnameVsValue;
            if (third instanceof Map) {
                return pm().load(componentName, nameVsValue, null, (Map) third);
            }
            // Any non-null value other than a map or boolean-like text is used as the order by,
            // via toString.
            if (third != null && !isBoolean(third)) {
                return pm().load(componentName, nameVsValue, third.toString(), null);
            }
            return pm().load(componentName, nameVsValue, unique);
        }
        // With an id, only unique is used from the third argument; an order by or options are
        // ignored.
        Object obj = pm().loadByPK(componentName, idOrnameVsValue);
        if (unique) {
            return obj;
        }
        // A fresh list is returned so the caller may change it; a missing id gives an empty list.
        return obj == null ? new ArrayList() : new ArrayList(Collections.singletonList(obj));
    }

    private static boolean isBoolean(Object o) {
        if (o instanceof Boolean) {
            return true;
        }
        // Text is trimmed and matched ignoring case, so " Yes " counts; numbers and null do not.
        String s = o instanceof String ? ((String) o).trim() : null;
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("no"));
    }

    public static List entityLoad(String componentName, Map nameVsValue, String orderBy, Map options) {
        return pm().load(componentName, nameVsValue, orderBy, options);
    }

    public static List entityLoadByExample(Object obj) {
        return pm().loadByExample(obj);
    }

    public static Object entityLoadByExample(Object obj, boolean unique) {
        return pm().loadByExample(obj, unique);
    }

    public static Object entityLoadByExample(Object obj, boolean unique, String matchCriteria) {
        return pm().loadByExample(obj, matchCriteria, unique);
    }

    public static Object entityLoadByPK(String componentName, Object id) {
        return pm().loadByPK(componentName, id);
    }

    public static Object entityMerge(Object obj) {
        return pm().merge(obj);
    }

    public static Object entityNew(String entityName) {
        return pm().entityNew(entityName);
    }

    public static Object entityNew(String entityName, Map properties) {
        return entityNew(entityName, properties, false);
    }

    /**
     * A new entity with the properties set through its setters; a key that is no property of the
     * entity fails unless ignoreExtras.
     */
    public static Object entityNew(String entityName, Map properties, boolean ignoreExtras) {
        // entityNew already fails when there is no configuration, so config() here always finds
        // one.
        Object obj = entityNew(entityName);
        HibernateConfiguration config = config();
        CFCMetadataImpl metadata = (CFCMetadataImpl) config.getCFCMetadataForEntity(config.getExactEntityName(entityName));
        TemplateProxy cfc = (TemplateProxy) obj;
        for (Object key : properties.keySet()) {
            // The key is mapped to the property name through the metadata; null means the entity
            // has no such property.
            String name = metadata.getPropertyName(key.toString());
            if (name == null) {
                if (!ignoreExtras) {
                    throw new EntityPropertyNotFoundException(key.toString(), entityName);
                }
                continue;
            }
            Object value = properties.get(key);
            try {
                // A setter is preferred so its logic runs; without one, the value goes straight
                // into the variables scope.
                if (cfc.resolveMethod("set" + name) != null) {
                    cfc.invoke("set" + name, new Object[] { value }, FusionContext.getCurrent().pageContext);
                } else {
                    cfc.getVariableScope().put(name, value);
                }
            } catch (Throwable t) {
                // Checked exceptions from the invocation are wrapped to pass through this
                // signature.
                throw new RuntimeWrapper(t);
            }
        }
        return obj;
    }

    public static void entityReload(Object obj) {
        pm().reload(obj);
    }

    public static void entitySave(Object obj, boolean insert) {
        pm().save(obj, insert);
    }

    public static QueryTable entityToQuery(Object obj) {
        return entityToQuery(obj, null);
    }

    /**
     * A query of the entity (or the list of entities) with a column for each simple property; with
     * entityName, only the entities of that entity.
     */
    public static QueryTable entityToQuery(Object obj, String entityName) {
        HibernateConfiguration config = config();
        List list = obj instanceof List ? (List) obj : Collections.singletonList(obj);
        List<TemplateProxy> rows = new ArrayList<TemplateProxy>();
        CFCMetadataImpl metadata = null;
        for (Object o : list) {
            // Every element must be an entity, including those the entityName filter would skip;
            // anything else throws.
            String name = o instanceof TemplateProxy ? config.getEntityName(getCFCName(o)) : null;
            if (name == null) {
                throw new EntityMappingNotFoundException(String.valueOf(getCFCName(o)));
            }
            if (entityName == null || name.equalsIgnoreCase(entityName)) {
                // Columns come from the first matching entity only. Without entityName, rows of
                // other entities are read with those columns.
                metadata = metadata != null ? metadata : (CFCMetadataImpl) config.getCFCMetadataForEntity(name);
                rows.add((TemplateProxy) o);
            }
        }
        List<String> columns = new ArrayList<String>();
        for (Map p : metadata == null ? new ArrayList<Map>() : metadata.getProperties()) {
            Object type = p.get("fieldtype");
            // Only properties with no fieldtype, or with column or id, become columns;
            // relationships are left out.
            if (type == null || type.toString().equalsIgnoreCase("column") || type.toString().equalsIgnoreCase("id")) {
                columns.add(String.valueOf(p.get("name")));
            }
        }
        // When nothing matches, the query has no rows and no columns.
        QueryTable q = new QueryTable(rows.size(), columns.toArray(new String[0]));
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                // QueryTable rows and columns start at 1. Values are read from the variables
                // scope, not through getters.
                q.setField(r + 1, c + 1, rows.get(r).getVariableScope().get(columns.get(c)));
            }
        }
        return q;
    }

    public static void evictCollection(String componentName, String relationName) {
        pm().evictCollection(componentName, relationName);
    }

    public static void evictCollection(String componentName, String relationName, Object id) {
        pm().evictCollection(componentName, relationName, id);
    }

    public static void evictEntity(String componentName) {
        pm().evictEntity(componentName);
    }

    public static void evictEntity(String componentName, Object id) {
        pm().evictEntity(componentName, id);
    }

    public static void evictQueries() {
        pm().evictQueries();
    }

    public static void evictQueries(String cacheName) {
        pm().evictQueries(cacheName);
    }

    public static void evictQueries(String cacheName, String datasource) {
        pm().evictQueries(cacheName, datasource);
    }

    public static Object executeQuery(String hql) {
        return executeQuery(hql, null, false, null);
    }

    /** The second argument is unique (a boolean) or the parameters (an array or a struct). */
    public static Object executeQuery(String hql, Object paramsOrUnique) {
        // Boolean-like text means unique; anything else, null included, is taken as the
        // parameters.
        if (isBoolean(paramsOrUnique)) {
            return executeQuery(hql, null, Cast._boolean(paramsOrUnique), null);
        }
        return executeQuery(hql, paramsOrUnique, false, null);
    }

    /** (unique, options) or (parameters, unique or options). */
    public static Object executeQuery(String hql, Object paramsOrUnique, Object uniqueOrQueryOptions) {
        if (isBoolean(paramsOrUnique)) {
            // In the (unique, options) form, the third argument must be a map.
            return executeQuery(hql, null, Cast._boolean(paramsOrUnique), (Map) uniqueOrQueryOptions);
        }
        if (uniqueOrQueryOptions instanceof Map) {
            return executeQuery(hql, paramsOrUnique, false, (Map) uniqueOrQueryOptions);
        }
        // In the parameters form, a third argument that is not a map is read as unique.
        return executeQuery(hql, paramsOrUnique, Cast._boolean(uniqueOrQueryOptions), null);
    }

    /** Runs the HQL on the session of the options' datasource (else the default one). */
    public static Object executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
        // A missing datasource option passes null, which selects the default datasource.
        Object ds = queryOptions == null ? null : queryOptions.get("datasource");
        String datasource = ds == null ? null : ds.toString();
        if (params instanceof Map) {
            return pm().executeQueryWithNamedParams(hql, datasource, (Map) params, unique, queryOptions);
        }
        if (params instanceof List) {
            return pm().executeQuery(hql, datasource, (List) params, unique, queryOptions);
        }
        // Parameters that are neither a map nor a list, null included, are ignored and the query
        // runs without them.
        return pm().executeQuery(hql, datasource, unique, queryOptions);
    }

    public static void flushAllSessions() {
        sessions().flushAllCurrentSessions();
    }

    public static void flushSession() {
        sessions().flushSession();
    }

    public static void flushSession(String datasource) {
        sessions().flushSession(datasource);
    }

    public static Object getSession() {
        return sessions().getSession();
    }

    public static Object getSession(String datasource) {
        return sessions().getSession(datasource);
    }

    public static Object getSessionFactory() {
        return config().getSessionFactory();
    }

    public static Object getSessionFactory(String datasource) {
        return config().getSessionFactory(datasource);
    }

    /** Drops the application's configuration and builds it again from its components. */
    public static void reloadORM() {
        // The first config() fails early when ORM is not configured. Sessions are closed before
        // the reload because they belong to the configuration being dropped.
        config();
        HibernateSessionManager.getInstance().closeAllCurrentSessions(false);
        ConfigurationManager.reload();
        // Checked again so that a reload that leaves no configuration fails here.
        config();
    }

    /** The name of the component of an instance, or null for anything else. */
    public static String getCFCName(Object obj) {
        return obj instanceof TemplateProxy ? ((TemplateProxy) obj).getCfcFullyQualifiedName() : null;
    }

    /**
     * value as an instance of type (a number, boolean, date, string or character class); an empty
     * string is null for every type but String; other values and types are left as they are.
     */
    public static Object getTypedValue(Object value, Class type) {
        // A value already of the type, or a null type, is returned unchanged; "" with String is
        // returned by this check.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if ("".equals(value)) {
            return null;
        }
        if (type == String.class) return Cast._String(value);
        if (type == Integer.class || type == int.class) return Integer.valueOf(Cast._int(value));
        if (type == Long.class || type == long.class) return Long.valueOf(Cast._long(value));
        // Narrowed without a range check: 70000 becomes 4464 (70000 - 65536). Float is narrowed
        // from double in the same way.
        if (type == Short.class || type == short.class) return Short.valueOf((short) Cast._int(value));
        if (type == Byte.class || type == byte.class) return Byte.valueOf(Cast._byte(value));
        if (type == Double.class || type == double.class) return Double.valueOf(Cast._double(value));
        if (type == Float.class || type == float.class) return Float.valueOf((float) Cast._double(value));
        // BigDecimal and BigInteger are parsed from the value's text, so a value that is not a
        // number throws.
        if (type == BigDecimal.class) return new BigDecimal(Cast._String(value));
        if (type == BigInteger.class) return new BigInteger(Cast._String(value));
        if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(Cast._boolean(value));
        if (type == Character.class || type == char.class) return Character.valueOf(Cast._char(value));
        if (java.util.Date.class.isAssignableFrom(type)) {
            long time = Cast._Date(value).getTime();
            // java.sql.Date and Time get their own class. Any other Date type, java.util.Date
            // included, gets a Timestamp.
            return type == java.sql.Date.class ? new java.sql.Date(time) : type == java.sql.Time.class ? new java.sql.Time(time) : new Timestamp(time);
        }
        return value;
    }

    public static List getTypedList(List values, Class type) {
        // The result keeps the order and size of values; each element is converted on its own.
        List list = new ArrayList(values.size());
        for (Object v : values) {
            list.add(getTypedValue(v, type));
        }
        return list;
    }

    /**
     * ORM is used by an application that has no ORM configuration.
     */
    public static class ORMNotConfiguredException extends ApplicationException {
    }

    /** ORMSearch or ORMIndex with no search engine configured. */
    public static class ORMSearchNotEnabledException extends ApplicationException {
    }

    public static class EntityPropertyNotFoundException extends ApplicationException {
        /**
         * Public so the error message can name the property and the entity.
         */
        public String property;
        public String entityName;

        public EntityPropertyNotFoundException(String property, String entityName) {
            this.property = property;
            this.entityName = entityName;
        }
    }
}
