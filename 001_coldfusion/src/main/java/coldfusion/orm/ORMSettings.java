package coldfusion.orm;

import coldfusion.runtime.Cast;

import java.util.Map;

/**
 * The ORM settings of an application: its this.ormSettings struct (datasource, dbcreate,
 * cfclocation, dialect, logsql, flushatrequestend, automanagesession) over the application's
 * datasource.
 */
public class ORMSettings {

    private final Map settings;
    private final String appDatasource;

    /** settings: the ormSettings struct (case-insensitive keys) or null; appDatasource: this.datasource or null. */
    public ORMSettings(Map settings, String appDatasource) {
        this.settings = settings;
        this.appDatasource = appDatasource;
    }

    private Object get(String key) {
        // With no ormSettings struct, every getter gives its default.
        return settings == null ? null : settings.get(key);
    }

    /** The default datasource of the entities: ormSettings.datasource, else the application's. */
    public String getDatasource() {
        Object ds = get("datasource");
        // An empty datasource also falls back: "" gives appDatasource, which may itself be null.
        return ds != null && ds.toString().length() > 0 ? ds.toString() : appDatasource;
    }

    /** What is done to the tables at start: update, dropcreate or none (the default). */
    public String getDbCreate() {
        Object v = get("dbcreate");
        // Only lowercased: "DropCreate" becomes "dropcreate", and nothing checks that it is one of
        // the three values.
        return v == null ? "none" : v.toString().toLowerCase();
    }

    /** The folders to search for persistent components (a list or an array), or null: the application's folder. */
    public Object getCfcLocation() {
        return get("cfclocation");
    }

    public String getDialect() {
        Object v = get("dialect");
        return v == null ? null : v.toString();
    }

    public boolean isLogSQL() {
        // Passes false as the default: SQL is logged only when asked for.
        return Cast._boolean(get("logsql"), false);
    }

    public boolean isAutoSessionManagementEnabled() {
        // Session management and flush at request end both pass true as their default.
        return Cast._boolean(get("automanagesession"), true);
    }

    public boolean shouldFlushAtRequestEnd() {
        return Cast._boolean(get("flushatrequestend"), true);
    }
}
