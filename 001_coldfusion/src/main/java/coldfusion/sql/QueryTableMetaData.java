package coldfusion.sql;

/**
 * Column metadata of a query table, held in parallel arrays.
 */
public class QueryTableMetaData {

    protected int column_count;
    protected String[] column_label;
    protected int[] column_type;
    protected boolean[] column_case;
    protected String[] column_type_names;

    public QueryTableMetaData() {
    }

    public int getColumnCount() {
        return column_count;
    }

    public String[] getColumnLabels() {
        return column_label;
    }

    public int getColumnType(int column) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCaseSensitive(int column) {
        throw new UnsupportedOperationException("not written yet");
    }
}
