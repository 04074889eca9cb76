package coldfusion.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the server's datasources by name; names are matched in lower case.
 */
public class DataSourceFactory {

    private static final DataSourceFactory instance = new DataSourceFactory();

    /** The datasources by lower-case name, and the names as they were registered. */
    private final Map<String, CFDataSource> sources = new LinkedHashMap<String, CFDataSource>();
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    public DataSourceFactory() {
    }

    public static DataSourceFactory getInstance() {
        return instance;
    }

    /**
     * Registers (or replaces) the named datasource; a definition whose driver class cannot be
     * loaded is refused.
     */
    public synchronized CFDataSource setDataSource(String name, DataSourceDef def) throws SQLException {
        String driver = def.getDriverClass();
        if (driver != null && driver.length() > 0) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new SQLException("The JDBC driver class " + driver + " is not available.", e);
            }
        }
        CFDataSource ds = new CFDataSource(def);
        String key = name.toLowerCase();
        sources.put(key, ds);
        names.put(key, name);
        return ds;
    }

    public synchronized void removeDataSource(String name) throws SQLException {
        String key = name.toLowerCase();
        sources.remove(key);
        names.remove(key);
    }

    /** The definition of the named datasource, or null. */
    public synchronized DataSourceDef getDataSourceDef(String name) {
        CFDataSource ds = sources.get(name.toLowerCase());
        return ds == null ? null : ds.getDataSourceDef();
    }

    public synchronized List getDataSourceNames() {
        return new ArrayList(names.values());
    }

    /** The named datasource, or null. */
    synchronized CFDataSource getDataSource(String name) throws SQLException {
        return sources.get(name.toLowerCase());
    }
}
