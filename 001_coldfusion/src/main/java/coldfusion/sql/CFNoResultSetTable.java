package coldfusion.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of a statement that returns no result set: its update count, or the keys it generated.
 */
public class CFNoResultSetTable extends Table {

    private int updateCount = -1;
    private Map generatedKeys;

    /**
     * The keys of the first generated row, by column label; the map stays null when the statement
     * generated none. Each generated row counts as one updated row.
     */
    public CFNoResultSetTable(ResultSet generatedKeys) throws SQLException {
        if (generatedKeys == null)
            return;
        try {
            ResultSetMetaData md = generatedKeys.getMetaData();
            int rows = 0;
            while (generatedKeys.next()) {
                if (rows == 0) {
                    this.generatedKeys = new LinkedHashMap();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        this.generatedKeys.put(md.getColumnLabel(i), generatedKeys.getObject(i));
                }
                rows++;
            }
            updateCount = rows;
        } finally {
            generatedKeys.close();
        }
    }

    public CFNoResultSetTable(int updateCount) {
        this.updateCount = updateCount;
    }

    public Map getGeneratedKeysMap() {
        return generatedKeys;
    }

    /** The number of rows the statement changed. */
    public int getUpdateCount() {
        return updateCount;
    }
}
