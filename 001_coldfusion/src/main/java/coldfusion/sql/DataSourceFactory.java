package coldfusion.sql;

import java.sql.SQLException;
import java.util.List;

/**
 * Holds the server's datasources by name.
 */
public class DataSourceFactory {

    private static final DataSourceFactory instance = new DataSourceFactory();

    public DataSourceFactory() {
    }

    public static DataSourceFactory getInstance() {
        return instance;
    }

    public CFDataSource setDataSource(String name, DataSourceDef def) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeDataSource(String name) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public DataSourceDef getDataSourceDef(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getDataSourceNames() {
        throw new UnsupportedOperationException("not written yet");
    }

    CFDataSource getDataSource(String name) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }
}
