package coldfusion.orm.hibernate;

import coldfusion.compiler.TemplateCache;
import coldfusion.orm.ORMSettings;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.sql.QueryTag;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.CaseInsensitiveMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

/**
 * The Hibernate configuration of an application: its entities, their datasources and session
 * factories. The entities are the persistent components (persistent="true") of the ORM settings'
 * cfclocation folders, or of the application's folder, and their subfolders; each is mapped as a
 * dynamic-map entity (see CFCEntityTuplizer) from its cfproperty metadata, one session factory per
 * datasource.
 */
public class HibernateConfiguration {

    private final ORMSettings settings;
    private final File webRoot;
    /** The entities by entity name: entity name, table, datasource, CFC name and file, metadata. */
    private final Map<String, Entity> entities = new CaseInsensitiveMap();
    /** The entity names by CFC name (full dotted name and file name). */
    private final Map<String, String> entityByCfc = new CaseInsensitiveMap();
    private final Map<String, SessionFactory> factories = new CaseInsensitiveMap();
    private final HibernatePersistenceManager persistenceManager;

    static class Entity {
        String name, table, datasource, cfcName;
        File file;
        Map metadata;
        CFCMetadataImpl cfcMetadata;
    }

    /** Builds the configuration from the component files of dirs; webRoot names the components (dotted path below it). */
    public HibernateConfiguration(ORMSettings settings, List<File> dirs, File webRoot) {
        this.settings = settings;
        this.webRoot = webRoot;
        // Entities without a datasource attribute use this one, so it is required before any
        // folder is scanned.
        if (settings.getDatasource() == null) {
            throw new NoDefaultDatasourceException();
        }
        for (File dir : dirs) {
            // Each folder is its own base for the names of components outside the web root.
            scan(dir, dir);
        }
        // The map keeps datasources in the order of their first entity. All entities of one
        // datasource go into one mapping document and one session factory, keyed in lower case.
        Map<String, StringBuilder> mappings = new LinkedHashMap<String, StringBuilder>();
        for (Entity e : entities.values()) {
            StringBuilder xml = mappings.get(e.datasource.toLowerCase());
            if (xml == null) {
                mappings.put(e.datasource.toLowerCase(), xml = new StringBuilder());
            }
            map(e, xml);
        }
        for (Map.Entry<String, StringBuilder> m : mappings.entrySet()) {
            factories.put(m.getKey(), buildSessionFactory(m.getKey(), m.getValue().toString()));
        }
        persistenceManager = new HibernatePersistenceManager(this);
    }

    private void scan(File dir, File base) {
        File[] files = dir.listFiles();
        // A folder that cannot be listed yields null and is skipped.
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                scan(f, base);
            } else if (f.getName().toLowerCase().endsWith(".cfc") && !f.getName().equalsIgnoreCase("Application.cfc")) {
                try {
                    String cfcName = cfcName(f, base);
                    Map metadata = TemplateCache.get(f).componentMetadata(cfcName, f.getCanonicalPath());
                    // Only components whose persistent attribute is true become entities.
                    if (metadata.get("persistent") == null || !Cast._boolean(metadata.get("persistent"))) {
                        continue;
                    }
                    Entity e = new Entity();
                    // This strips ".cfc": "Person.cfc" gives "Person".
                    String shortName = f.getName().substring(0, f.getName().length() - 4);
                    e.name = metadata.get("entityname") != null ? metadata.get("entityname").toString() : shortName;
                    e.table = metadata.get("table") != null ? metadata.get("table").toString() : e.name;
                    e.datasource = metadata.get("datasource") != null ? metadata.get("datasource").toString() : settings.getDatasource();
                    e.cfcName = cfcName;
                    e.file = f.getCanonicalFile();
                    e.metadata = metadata;
                    e.cfcMetadata = new CFCMetadataImpl(metadata, e.name);
                    // Entity names are case-insensitive keys. A later component with the same
                    // entity name replaces the earlier one here.
                    entities.put(e.name, e);
                    entityByCfc.put(cfcName, e.name);
                    // Both the dotted name and the short name resolve, so cfc="Person" finds
                    // "model.Person". For two files of the same name, the last one scanned owns
                    // the short name.
                    entityByCfc.put(shortName, e.name);
                } catch (Exception e) {
                    // A failure in any component stops the whole configuration.
                    throw new NeoException(e);
                }
            }
        }
    }

    /** The dotted name of the component file: its path below the web root, else below the folder searched. */
    private String cfcName(File f, File base) throws java.io.IOException {
        String path = f.getCanonicalPath();
        // The separator is appended so that a sibling folder sharing the root's prefix, such as
        // "/www2" for root "/www", is not taken as below the root.
        String root = webRoot != null && path.startsWith(webRoot.getCanonicalPath() + File.separator)
                ? webRoot.getCanonicalPath() : base.getCanonicalPath();
        // The +1 skips the separator. For root "/www", the file "/www/model/Person.cfc" gives
        // "model.Person".
        String rel = path.substring(root.length() + 1);
        return rel.substring(0, rel.length() - 4).replace(File.separatorChar, '.');
    }

    /** The hbm.xml class mapping of the entity. */
    private void map(Entity e, StringBuilder xml) {
        // lazy="false" matches the tuplizer, which makes no proxies. The cfc meta attribute is the
        // path CFCInstantiator instantiates.
        xml.append("<class entity-name=\"").append(esc(e.name)).append("\" table=\"").append(esc(e.table)).append("\" lazy=\"false\">")
                .append("<meta attribute=\"cfc\">").append(esc(e.file.getPath())).append("</meta>")
                .append("<tuplizer entity-mode=\"dynamic-map\" class=\"").append(CFCEntityTuplizer.class.getName()).append("\"/>");
        List<Map> props = e.cfcMetadata.getProperties();
        // Composite key parts are written in declaration order. An entity with no id field is
        // rejected.
        if (e.cfcMetadata.hasCompositePrimaryKey()) {
            xml.append("<composite-id>");
            for (Map p : props) {
                if (e.cfcMetadata.isPKField(String.valueOf(p.get("name")))) {
                    xml.append("<key-property").append(column(p)).append("/>");
                }
            }
            xml.append("</composite-id>");
        } else if (e.cfcMetadata.getPKFieldNames().isEmpty()) {
            throw new NoPrimaryKeyException(e.name);
        }
        // the id comes first (the mapping's order), then the other properties in their order
        for (Map p : props) {
            String fieldtype = p.get("fieldtype") == null ? "column" : p.get("fieldtype").toString().toLowerCase();
            // With a composite key, the id fields were already written inside composite-id.
            if (fieldtype.equals("id") && !e.cfcMetadata.hasCompositePrimaryKey()) {
                // Without a generator, the application assigns the id.
                String generator = p.get("generator") == null ? "assigned" : p.get("generator").toString().toLowerCase();
                xml.append("<id").append(column(p)).append("><generator class=\"").append(esc(generator)).append("\">");
                if (p.get("sequence") != null) {
                    xml.append("<param name=\"sequence\">").append(esc(p.get("sequence").toString())).append("</param>");
                }
                xml.append("</generator></id>");
            }
        }
        // then the version or timestamp of optimistic locking (a timestamp has no type in the mapping)
        for (Map p : props) {
            String fieldtype = String.valueOf(p.get("fieldtype")).toLowerCase();
            if (fieldtype.equals("version") || fieldtype.equals("timestamp")) {
                // column() always ends with the type attribute, because ormType never returns
                // null. The pattern anchored at the end therefore removes just that attribute.
                xml.append('<').append(fieldtype).append(fieldtype.equals("version") ? column(p) : column(p).replaceFirst(" type=\"[^\"]*\"$", "")).append("/>");
            }
        }
        for (Map p : props) {
            String fieldtype = p.get("fieldtype") == null ? "column" : p.get("fieldtype").toString().toLowerCase();
            String name = String.valueOf(p.get("name"));
            // A property without a fieldtype is a plain column.
            if (fieldtype.equals("column")) {
                xml.append("<property").append(column(p));
                attr(xml, "length", p.get("length"));
                attr(xml, "not-null", p.get("notnull"));
                attr(xml, "unique", p.get("unique"));
                xml.append("/>");
            } else if (fieldtype.equals("many-to-one")) {
                xml.append("<many-to-one name=\"").append(esc(name)).append("\" entity-name=\"").append(esc(target(p)))
                        .append("\" column=\"").append(esc(fk(p))).append("\" lazy=\"false\"");
                attr(xml, "cascade", p.get("cascade"));
                xml.append("/>");
            } else if (fieldtype.equals("one-to-many") || fieldtype.equals("many-to-many")) {
                boolean many = fieldtype.equals("many-to-many");
                // type="struct": a map keyed by the structkeycolumn, else a bag
                String tag = "struct".equalsIgnoreCase(String.valueOf(p.get("type"))) ? "map" : "bag";
                xml.append('<').append(tag).append(" name=\"").append(esc(name)).append('"');
                // attr() skips null values, so only a many-to-many gets a table (its linktable).
                attr(xml, "table", many ? p.get("linktable") : null);
                attr(xml, "inverse", p.get("inverse"));
                attr(xml, "cascade", p.get("cascade"));
                attr(xml, "lazy", p.get("lazy"));
                xml.append("><key column=\"").append(esc(fk(p))).append("\"/>");
                if (tag.equals("map")) {
                    if (p.get("structkeycolumn") == null) {
                        throw new MissingAttributeException(name, "structkeycolumn");
                    }
                    xml.append("<map-key column=\"").append(esc(p.get("structkeycolumn").toString())).append('"');
                    // The map key type defaults to string.
                    attr(xml, "type", p.get("structkeytype") != null ? p.get("structkeytype") : "string");
                    xml.append("/>");
                }
                xml.append(many ? "<many-to-many" : "<one-to-many").append(" entity-name=\"").append(esc(target(p))).append('"');
                // Only a many-to-many names the column of the related entity in the link table.
                attr(xml, "column", many ? p.get("inversejoincolumn") : null);
                xml.append("/></").append(tag).append('>');
            } else if (!fieldtype.matches("id|version|timestamp")) {
                throw new InvalidFieldTypeException(name, fieldtype);
            }
        }
        xml.append("</class>");
    }

    private static void attr(StringBuilder xml, String name, Object value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(esc(value.toString())).append('"');
        }
    }

    /** name, column and type attributes of a simple property. */
    private static String column(Map p) {
        StringBuilder s = new StringBuilder();
        attr(s, "name", p.get("name"));
        // The column defaults to the property's name.
        attr(s, "column", p.get("column") != null ? p.get("column") : p.get("name"));
        attr(s, "type", ormType(p));
        return s.toString();
    }

    private static String fk(Map p) {
        if (p.get("fkcolumn") == null) {
            throw new MissingAttributeException(String.valueOf(p.get("name")), "fkcolumn");
        }
        return p.get("fkcolumn").toString();
    }

    /** The entity that a relationship's cfc attribute names. */
    private String target(Map p) {
        String entity = p.get("cfc") == null ? null : getEntityName(p.get("cfc").toString());
        if (entity == null) {
            throw new MissingAttributeException(String.valueOf(p.get("name")), "cfc");
        }
        return entity;
    }

    private static String esc(String s) {
        // "&" is replaced first, so the entities added afterwards are not escaped again. ">" is
        // legal in XML text and attribute values, and "'" inside double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * The Hibernate type of a property: its ormtype, else its CFML type; an id with a generator that
     * makes numbers is an integer; string by default.
     */
    static String ormType(Map p) {
        Object t = p.get("ormtype") != null ? p.get("ormtype") : p.get("type");
        String type = t == null ? "" : t.toString().toLowerCase();
        // With no type: a version is integer and a timestamp is timestamp. An id generated by
        // native, increment, identity or sequence is integer; anything else is string.
        if (type.length() == 0 || type.equals("any")) {
            String fieldtype = String.valueOf(p.get("fieldtype")).toLowerCase();
            if (fieldtype.equals("version") || fieldtype.equals("timestamp")) {
                return fieldtype.equals("version") ? "integer" : "timestamp";
            }
            Object g = p.get("generator");
            String gen = g == null ? "" : g.toString().toLowerCase();
            return gen.equals("native") || gen.equals("increment") || gen.equals("identity") || gen.equals("sequence") ? "integer" : "string";
        }
        if (type.equals("int")) return "integer";
        if (type.equals("numeric")) return "double";
        if (type.equals("bigdecimal")) return "big_decimal";
        if (type.equals("char")) return "character";
        if (type.equals("bit")) return "boolean";
        if (type.equals("datetime")) return "timestamp";
        // Other names pass through as Hibernate type names, such as "long" or "text".
        return type;
    }

    /** The Java class of a Hibernate type's values. */
    static Class javaType(String type) {
        // Anything unlisted, "text" included, maps to String.
        switch (type) {
            case "integer": return Integer.class;
            case "long": return Long.class;
            case "short": return Short.class;
            case "float": return Float.class;
            case "double": return Double.class;
            case "big_decimal": return BigDecimal.class;
            case "boolean": case "yes_no": case "true_false": return Boolean.class;
            case "date": case "time": case "timestamp": return Date.class;
            case "binary": return byte[].class;
            case "character": return Character.class;
            default: return String.class;
        }
    }

    private SessionFactory buildSessionFactory(String datasource, String classes) {
        Configuration cfg = new Configuration();
        // Entities are maps, matching the dynamic-map tuplizer of every class.
        cfg.setProperty("hibernate.default_entity_mode", "dynamic-map");
        // The connection is released after each statement, so the next statement asks the provider
        // again and picks up a cftransaction begun in between.
        cfg.setProperty("hibernate.connection.release_mode", "after_statement");
        String dbcreate = settings.getDbCreate();
        // Any other dbcreate value leaves the schema alone. "dropcreate" maps to Hibernate's
        // "create", which drops and recreates the tables when the factory is built.
        if (dbcreate.equals("update") || dbcreate.equals("dropcreate")) {
            cfg.setProperty("hibernate.hbm2ddl.auto", dbcreate.equals("update") ? "update" : "create");
        }
        if (settings.getDialect() != null) {
            cfg.setProperty("hibernate.dialect", settings.getDialect());
        }
        cfg.setProperty("hibernate.show_sql", String.valueOf(settings.isLogSQL()));
        // The bytes are UTF-8, the XML default when the declaration names no encoding.
        cfg.addInputStream(new ByteArrayInputStream(("<?xml version=\"1.0\"?><!DOCTYPE hibernate-mapping PUBLIC"
                + " \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">"
                + "<hibernate-mapping>" + classes + "</hibernate-mapping>").getBytes(StandardCharsets.UTF_8)));
        StandardServiceRegistryBuilder registry = new StandardServiceRegistryBuilder().applySettings(cfg.getProperties());
        // Connections come from the server's datasource rather than from a pool of Hibernate's
        // own.
        registry.addService(ConnectionProvider.class, new DatasourceConnections(datasource));
        return cfg.buildSessionFactory(registry.build());
    }

    /**
     * Connections of a datasource of the server; inside a cftransaction on that datasource, the
     * transaction's connection (left open when Hibernate releases it), so that ORM writes join it.
     */
    static class DatasourceConnections implements ConnectionProvider {
        private final String datasource;

        DatasourceConnections(String datasource) {
            this.datasource = datasource;
        }

        public Connection getConnection() throws SQLException {
            DataSource ds = ServiceFactory.getDataSourceService().getDatasource(datasource);
            if (ds == null) {
                throw new QueryTag.DatasourceNotFoundException(datasource);
            }
            TransactionTag tx = TransactionTag.getCurrent();
            // Outside a transaction, or in one on another datasource, a plain connection is used.
            // A transaction with no datasource set takes this one.
            if (tx == null || (tx.getDatasource() != null && !tx.getDatasource().equalsIgnoreCase(datasource))) {
                return ds.getConnection();
            }
            final Connection con = tx.getConnection(datasource, ds, null, null);
            // close is ignored so the transaction keeps its connection for its own commit or
            // rollback. Every other call goes straight through.
            InvocationHandler h = (proxy, method, args) -> method.getName().equals("close") ? null : invoke(con, method, args);
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, h);
        }

        private static Object invoke(Connection con, java.lang.reflect.Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(con, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // The cause is rethrown so callers see the SQLException itself.
                throw e.getCause();
            }
        }

        public void closeConnection(Connection conn) throws SQLException {
            // For a transaction's proxy this does nothing; a plain connection is closed.
            conn.close();
        }

        public boolean supportsAggressiveRelease() {
            // This permits the after_statement release set on the configuration.
            return true;
        }

        public boolean isUnwrappableAs(Class unwrapType) {
            return false;
        }

        public <T> T unwrap(Class<T> unwrapType) {
            throw new org.hibernate.service.UnknownUnwrapTypeException(unwrapType);
        }
    }

    /** Closes the session factories. */
    public void close() {
        for (SessionFactory sf : factories.values()) {
            sf.close();
        }
    }

    public HibernatePersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    public String getDataSource() {
        return settings.getDatasource();
    }

    public String getDataSource(String entityName) {
        Entity e = entities.get(entityName);
        return e == null ? getDataSource() : e.datasource;
    }

    public SessionFactory getSessionFactory() {
        return getSessionFactory(getDataSource());
    }

    /** The session factory of a datasource; ORMDatasourceException when no entity uses it. */
    public SessionFactory getSessionFactory(String datasource) {
        // The lookup ignores case, so any spelling of a datasource finds its lower-cased key.
        SessionFactory sf = datasource == null ? null : factories.get(datasource);
        if (sf == null) {
            throw new ORMDatasourceException(datasource);
        }
        return sf;
    }

    /** The entity of a component (by its full dotted name or its file name), or null. */
    public String getEntityName(String cfcName) {
        String entity = entityByCfc.get(cfcName);
        // For a dotted name not known whole, the last segment is tried as the file name:
        // "other.path.Person" finds "Person".
        if (entity == null && cfcName.lastIndexOf('.') >= 0) {
            entity = entityByCfc.get(cfcName.substring(cfcName.lastIndexOf('.') + 1));
        }
        return entity;
    }

    /** The entity named (in any case) by componentName, an entity name or a component name; or null. */
    public String getExactEntityName(String componentName) {
        Entity e = entities.get(componentName);
        // An entity name takes precedence over a component of the same name.
        return e != null ? e.name : getEntityName(componentName);
    }

    public String getCFCName(String entityName) {
        Entity e = entities.get(entityName);
        return e == null ? null : e.cfcName;
    }

    public Object getCFCMetadataForEntity(String entityName) {
        Entity e = entities.get(entityName);
        return e == null ? null : e.cfcMetadata;
    }

    public ORMSettings getORMSettings() {
        return settings;
    }

    public static class NoDefaultDatasourceException extends coldfusion.runtime.ApplicationException {
    }

    public static class NoPrimaryKeyException extends coldfusion.runtime.ApplicationException {
        public String entityName;

        public NoPrimaryKeyException(String entityName) {
            this.entityName = entityName;
        }
    }

    public static class InvalidFieldTypeException extends coldfusion.runtime.ApplicationException {
        public String property;
        public String fieldtype;

        public InvalidFieldTypeException(String property, String fieldtype) {
            this.property = property;
            this.fieldtype = fieldtype;
        }
    }

    public static class MissingAttributeException extends coldfusion.runtime.ApplicationException {
        public String property;
        public String attribute;

        public MissingAttributeException(String property, String attribute) {
            this.property = property;
            this.attribute = attribute;
        }
    }

    public static class ORMDatasourceException extends coldfusion.runtime.ApplicationException {
        public String datasource;

        public ORMDatasourceException(String datasource) {
            this.datasource = datasource;
        }
    }
}
