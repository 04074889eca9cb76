package coldfusion.sql.imq;

import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.Table;

/**
 * In-memory query table: column metadata, column names and rows.
 */
public class imqTable extends Table {

    protected QueryTableMetaData meta;
    protected int col_count;
    protected String[] col_names;
    protected int row_count;

    public imqTable() {
    }

    public QueryTableMetaData getMeta() {
        return meta;
    }

    public int getRowCount() {
        return row_count;
    }

    public Row getRow(int row) {
        throw new UnsupportedOperationException("not written yet");
    }
}
