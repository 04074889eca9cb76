package coldfusion.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Result of a statement that returns no result set: its update count, or the keys it generated.
 */
public class CFNoResultSetTable extends Table {

    public CFNoResultSetTable(ResultSet generatedKeys) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public CFNoResultSetTable(int updateCount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getGeneratedKeysMap() {
        throw new UnsupportedOperationException("not written yet");
    }
}
