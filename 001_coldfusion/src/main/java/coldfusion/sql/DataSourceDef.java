package coldfusion.sql;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * The definition of a datasource, made from its settings map.
 */
public class DataSourceDef {

    public int maxBlobSize;
    public int maxClobSize;
    public boolean isBlobEnabled;
    public boolean isClobEnabled;
    public boolean disableAutogenKeys;
    public boolean isConnectionEnabled;

    private Map settings;

    public DataSourceDef(Map settings) {
        this.settings = settings;
    }

    public Object get(String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Struct getClientInfoProperties() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getDatabase() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSid() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isSQLRestricted() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSeed(String seed) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void encryptPassword() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDynamic(boolean dynamic) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getUrl() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setUrl(String url) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getJDBCUrl(DataSourceDef def) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String checkAllowedFileExtensions(String file) {
        throw new UnsupportedOperationException("not written yet");
    }
}
