package coldfusion.sql;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.PasswordUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * The definition of a datasource, made from its settings map: driver class, URL, user, the
 * password (stored encrypted with the seed), the allowed SQL kinds and the long text and binary
 * settings.
 */
public class DataSourceDef {

    /** The settings that, when false, restrict the SQL a datasource runs. */
    private static final String[] SQL_KINDS = { "select", "insert", "update", "delete", "create", "drop", "alter",
            "grant", "revoke", "storedproc" };

    /** The file extensions a file-based datasource may name. */
    private static final String[] FILE_EXTENSIONS = { ".mdb", ".accdb", ".mdw", ".dbf" };

    public int maxBlobSize;
    public int maxClobSize;
    public boolean isBlobEnabled;
    public boolean isClobEnabled;
    public boolean disableAutogenKeys;
    public boolean isConnectionEnabled;

    private Map settings;
    private String seed;
    private boolean dynamic;

    /** Buffers default to 64000 bytes; long text and binary retrieval and connections are on. */
    public DataSourceDef(Map settings) {
        this.settings = settings;
        maxBlobSize = intSetting("blob_buffer", 64000);
        maxClobSize = intSetting("buffer", 64000);
        isBlobEnabled = !boolSetting("disable_blob");
        isClobEnabled = !boolSetting("disable_clob");
        disableAutogenKeys = boolSetting("disable_autogenkeys");
        isConnectionEnabled = !boolSetting("disable");
    }

    private int intSetting(String key, int dflt) {
        Object v = get(key);
        return v == null || v.toString().trim().length() == 0 ? dflt : (int) Double.parseDouble(v.toString().trim());
    }

    private boolean boolSetting(String key) {
        Object v = get(key);
        return v != null && (v instanceof Boolean ? ((Boolean) v).booleanValue() : Boolean.valueOf(v.toString().trim()));
    }

    /** The setting of that name, its case ignored. */
    public Object get(String key) {
        Object v = settings.get(key);
        if (v != null)
            return v;
        for (Iterator i = settings.keySet().iterator(); i.hasNext();) {
            Object k = i.next();
            if (k != null && k.toString().equalsIgnoreCase(key))
                return settings.get(k);
        }
        return null;
    }

    /**
     * Which client information the datasource sends: ClientHostName, ClientUser and
     * ApplicationName (false when not set) and the ApplicationNamePrefix.
     */
    public Struct getClientInfoProperties() {
        Struct result = new Struct();
        result.put("ClientHostName", Boolean.FALSE);
        result.put("ClientUser", Boolean.FALSE);
        result.put("ApplicationName", Boolean.FALSE);
        result.put("ApplicationNamePrefix", "");
        Object info = get("clientinfo");
        if (info instanceof Map)
            result.putAll((Map) info);
        return result;
    }

    public String getDatabase() {
        Object db = get("database");
        if (db == null && get("urlmap") instanceof Map)
            db = ((Map) get("urlmap")).get("database");
        return db == null ? null : db.toString();
    }

    /** The Oracle system identifier of the datasource's URL settings. */
    public String getSid() {
        Object sid = get("sid");
        if (sid == null && get("urlmap") instanceof Map)
            sid = ((Map) get("urlmap")).get("SID");
        return sid == null ? null : sid.toString();
    }

    /** True when one kind of SQL statement is not allowed. */
    public boolean isSQLRestricted() {
        for (int i = 0; i < SQL_KINDS.length; i++) {
            Object v = get(SQL_KINDS[i]);
            if (v != null && !(v instanceof Boolean && ((Boolean) v).booleanValue()))
                return true;
        }
        return false;
    }

    /** The seed the stored password is encrypted with; the datasource service's seed when unset. */
    public void setSeed(String seed) {
        this.seed = seed;
    }

    String getSeed() {
        if (seed != null)
            return seed;
        Executive ex = Executive.getInstance();
        return ex != null ? ex.getSeed() : PasswordUtils.getInstance().getSeedValue();
    }

    /** Replaces the plain password of the settings by its encrypted form. */
    public void encryptPassword() {
        Object p = get("password");
        if (p != null)
            settings.put("password", PasswordUtils.encryptPassword(p.toString(), getSeed()));
    }

    /** The password in plain text, decrypted with the seed. */
    String getPassword() {
        Object p = get("password");
        return p == null ? null : PasswordUtils.decryptPassword(p.toString(), getSeed());
    }

    String getUsername() {
        Object u = get("username");
        return u == null ? null : u.toString();
    }

    /** The JDBC driver class. */
    String getDriverClass() {
        Object c = get("class");
        return c == null ? null : c.toString();
    }

    /** True for a datasource an application declares, not the server's configuration. */
    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public String getUrl() {
        Object url = get("url");
        return url == null || url.toString().length() == 0 ? null : url.toString();
    }

    public void setUrl(String url) {
        settings.put("url", url);
    }

    /**
     * The JDBC URL the datasource's driver, host, port and database give, for the drivers the
     * server knows (PostgreSQL, MySQL, MariaDB, SQL Server, Oracle, Derby); null for others.
     */
    public static String getJDBCUrl(DataSourceDef def) {
        Object d = def.get("driver");
        String driver = d == null ? "" : d.toString().toLowerCase();
        Object h = def.get("host");
        String host = h == null || h.toString().length() == 0 ? "127.0.0.1" : h.toString();
        Object p = def.get("port");
        String port = p == null || p.toString().length() == 0 ? null : Cast._String(p);
        String db = def.getDatabase();
        if (driver.startsWith("postgres"))
            return "jdbc:postgresql://" + host + ":" + (port == null ? "5432" : port) + "/" + db;
        if (driver.startsWith("mysql"))
            return "jdbc:mysql://" + host + ":" + (port == null ? "3306" : port) + "/" + db;
        if (driver.startsWith("mariadb"))
            return "jdbc:mariadb://" + host + ":" + (port == null ? "3306" : port) + "/" + db;
        if (driver.startsWith("mssql") || driver.startsWith("sqlserver"))
            return "jdbc:sqlserver://" + host + ":" + (port == null ? "1433" : port) + ";databaseName=" + db;
        if (driver.startsWith("oracle"))
            return "jdbc:oracle:thin:@" + host + ":" + (port == null ? "1521" : port) + ":" + def.getSid();
        if (driver.startsWith("apache derby"))
            return "jdbc:derby:" + db;
        return null;
    }

    /** The file when its extension is one a file datasource may name; otherwise an error. */
    public static String checkAllowedFileExtensions(String file) {
        String lower = file == null ? "" : file.toLowerCase();
        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
            if (lower.endsWith(FILE_EXTENSIONS[i]))
                return file;
        }
        throw new InvalidFileExtensionException(file);
    }

    /** A datasource file whose extension is not allowed. */
    public static class InvalidFileExtensionException extends coldfusion.runtime.ApplicationException {
        private static final long serialVersionUID = 1L;

        public String file;

        public InvalidFileExtensionException(String file) {
            this.file = file;
            msg = "The file " + file + " does not have an allowed database file extension.";
        }
    }
}
