package coldfusion.sql.imq;

import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.Table;

import java.util.ArrayList;

/**
 * In-memory query table: column metadata, column names and rows.
 */
public class imqTable extends Table {

    protected QueryTableMetaData meta;
    protected int col_count;
    protected String[] col_names;
    protected int row_count;

    /** The rows, in order; row_count of them. */
    protected ArrayList<Row> rows = new ArrayList<Row>();

    public imqTable() {
    }

    public QueryTableMetaData getMeta() {
        return meta;
    }

    public int getRowCount() {
        return row_count;
    }

    /** The row at 0-based index row. */
    public Row getRow(int row) {
        return rows.get(row);
    }

    /** Appends a row that keeps the given array as its data. */
    protected void appendRow(Object[] data) {
        rows.add(new Row(data));
        // row_count is always taken from the list size, so the two never differ after an append.
        row_count = rows.size();
    }

    /** The data array of the row at 0-based index row. */
    protected Object[] rowData(int row) {
        return rows.get(row).data;
    }

    /** Gives every row a data array of width columns, values kept. */
    protected void widenRows(int columns) {
        // Rows are never narrowed. A row that is widened stops sharing the array it was added
        // with.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.data.length < columns) {
                Object[] wider = new Object[columns];
                System.arraycopy(r.data, 0, wider, 0, r.data.length);
                r.data = wider;
            }
        }
    }
}
