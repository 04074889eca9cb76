package coldfusion.sql;

/**
 * Column metadata of a query table, held in parallel arrays; columns are 1-based.
 */
public class QueryTableMetaData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * column_count and the lengths of the arrays are kept equal by the constructor.
     */
    protected int column_count;
    protected String[] column_label;
    protected int[] column_type;
    protected boolean[] column_case;
    protected String[] column_type_names;

    /**
     * Leaves every array null and the count 0.
     */
    public QueryTableMetaData() {
    }

    /** Metadata of the given columns, their types and type names, none case-sensitive. */
    QueryTableMetaData(String[] labels, int[] types, String[] typeNames) {
        // The arrays are kept, not copied; callers pass copies.
        column_count = labels.length;
        column_label = labels;
        column_type = types;
        column_type_names = typeNames;
        // All false until populate fills it.
        column_case = new boolean[column_count];
    }

    public int getColumnCount() {
        return column_count;
    }

    public String[] getColumnLabels() {
        // The held array itself, so writes to it change the labels.
        return column_label;
    }

    public int getColumnType(int column) {
        // Column 1 is index 0.
        return column_type[column - 1];
    }

    public boolean isCaseSensitive(int column) {
        return column_case[column - 1];
    }

    /** The type name of the 1-based column. */
    public String getColumnTypeName(int column) {
        return column_type_names[column - 1];
    }
}
