package coldfusion.sql;

import coldfusion.sql.imq.imqTable;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A query result: rows of column values with their metadata. Tables of one statement are linked
 * through the previous and next table.
 */
public class QueryTable extends imqTable {

    private int maxBlobSize;
    private int maxClobSize;
    private boolean blobEnabled;
    private boolean clobEnabled;
    private QueryTable previousTable;
    private QueryTable nextTable;
    private int cursor;
    private java.util.Map extendedMetadata;

    /**
     * An empty table with no columns and no rows; col_count stays 0.
     */
    public QueryTable() {
        col_names = new String[0];
        meta = new QueryTableMetaData(new String[0], new int[0], new String[0]);
    }

    /** A query of the given columns, typed OTHER, with rows empty rows. */
    public QueryTable(int rows, String[] columns) {
        // Every column gets the type name "OBJECT" and the JDBC type OTHER.
        this(rows, columns, otherTypeNames(columns.length), otherTypes(columns.length));
    }

    /** A query of the given columns and their JDBC types, with rows empty rows. */
    public QueryTable(int rows, String[] columns, String[] columnTypeNames, int[] columnTypes) {
        // Both arrays are copies, so later changes to the caller's columns array reach neither the
        // names nor the metadata. Each row gets its own all-null array.
        col_count = columns.length;
        col_names = columns.clone();
        meta = new QueryTableMetaData(columns.clone(), columnTypes, columnTypeNames);
        ensureCapacity(rows);
        for (int i = 0; i < rows; i++)
            appendRow(new Object[col_count]);
    }

    private static String[] otherTypeNames(int n) {
        String[] names = new String[n];
        java.util.Arrays.fill(names, "OBJECT");
        return names;
    }

    private static int[] otherTypes(int n) {
        int[] types = new int[n];
        java.util.Arrays.fill(types, java.sql.Types.OTHER);
        return types;
    }

    public void populate(ResultSet rs) throws SQLException {
        populate(rs, -1);
    }

    /**
     * Reads the columns of rs and at most maxRows of its rows (all of them when maxRows is
     * negative). CLOBs become strings and BLOBs byte arrays; when long text or binary retrieval is
     * off they are cut to the clob or blob buffer size.
     */
    public void populate(ResultSet rs, int maxRows) throws SQLException {
        // JDBC columns are 1-based, hence i + 1 against the 0-based arrays.
        ResultSetMetaData md = rs.getMetaData();
        col_count = md.getColumnCount();
        col_names = new String[col_count];
        int[] types = new int[col_count];
        String[] typeNames = new String[col_count];
        for (int i = 0; i < col_count; i++) {
            // The label is the AS alias when the SELECT gives one.
            col_names[i] = md.getColumnLabel(i + 1);
            types[i] = md.getColumnType(i + 1);
            typeNames[i] = md.getColumnTypeName(i + 1);
        }
        // A separate copy, so col_names and the metadata labels are never the same array.
        QueryTableMetaData m = new QueryTableMetaData(col_names.clone(), types, typeNames);
        for (int i = 0; i < col_count; i++)
            m.column_case[i] = md.isCaseSensitive(i + 1);
        meta = m;
        // The loop below reads row_count before the first append, so it must be 0 here.
        rows.clear();
        row_count = 0;
        // The limit is tested before rs.next(), so no row past maxRows is consumed; 0 reads no
        // rows.
        while ((maxRows < 0 || row_count < maxRows) && rs.next()) {
            Object[] row = new Object[col_count];
            for (int i = 0; i < col_count; i++)
                row[i] = readValue(rs.getObject(i + 1));
            appendRow(row);
        }
    }

    /**
     * Only CLOB and BLOB values are converted; every other value is stored as the driver returned
     * it.
     */
    private Object readValue(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            long len = clob.length();
            // The limit applies only when retrieval is off. With no size set, maxClobSize is 0 and
            // the text comes back empty.
            if (!clobEnabled && len > maxClobSize)
                len = maxClobSize;
            // Clob and Blob positions are 1-based.
            return clob.getSubString(1, (int) len);
        }
        if (v instanceof Blob) {
            Blob blob = (Blob) v;
            long len = blob.length();
            if (!blobEnabled && len > maxBlobSize)
                len = maxBlobSize;
            return blob.getBytes(1, (int) len);
        }
        return v;
    }

    public void setMaxBlobSize(int maxBlobSize) {
        this.maxBlobSize = maxBlobSize;
    }

    public void setMaxClobSize(int maxClobSize) {
        this.maxClobSize = maxClobSize;
    }

    public void setBlobEnabled(boolean blobEnabled) {
        this.blobEnabled = blobEnabled;
    }

    public void setClobEnabled(boolean clobEnabled) {
        this.clobEnabled = clobEnabled;
    }

    public void setPreviousTable(QueryTable previousTable) {
        this.previousTable = previousTable;
    }

    public void setNextTable(QueryTable nextTable) {
        this.nextTable = nextTable;
    }

    public void ensureCapacity(int rows) {
        this.rows.ensureCapacity(rows);
    }

    /** Appends row, keeping the array itself as the row's data. */
    public void addRow(Object[] row) {
        // The array is not copied, so later writes to it show in the query.
        appendRow(row);
    }

    /** Sets the value at 1-based row and column. */
    public void setField(int row, int column, Object value) {
        // Example: setField(1, 1, v) writes rowData(0)[0]. A row or column out of range throws.
        rowData(row - 1)[column - 1] = value;
    }

    /** The value at 1-based row and column. */
    public Object getField(int row, int column) {
        return rowData(row - 1)[column - 1];
    }

    public String[] getColumnList() {
        // A copy, so callers cannot rename columns through it.
        return col_names.clone();
    }

    public int getRecordCount() {
        return row_count;
    }

    /** The cursor: the 0-based index of the row getRow gives for it; 0 before any next(). */
    public int getCurrentRow() {
        return cursor;
    }

    /** True when the cursor has gone past the last row (at once for an empty query). */
    public boolean isLast() {
        return cursor >= row_count;
    }

    /** Moves the cursor to the following row; false when it has gone past the last one. */
    public boolean next() {
        // The cursor never goes past row_count. With 2 rows: next() gives 1 and true, then 2 and
        // false, then stays at 2 and false.
        if (cursor < row_count)
            cursor++;
        return cursor < row_count;
    }

    /** Puts the cursor back before the first row. */
    public void close() {
        cursor = 0;
    }

    /**
     * Adds a column of the given JDBC type, filled from values (rows are added when values has
     * more entries than the query has rows); returns its 1-based number.
     */
    public int addColumn(String name, int type, String typeName, java.util.List values) {
        // The new column gets number col_count + 1, so a 3-column query gets column 4.
        int n = col_count + 1;
        String[] names = new String[n];
        System.arraycopy(col_names, 0, names, 0, col_count);
        names[col_count] = name;
        int[] types = new int[n];
        String[] typeNames = new String[n];
        for (int i = 0; i < col_count; i++) {
            types[i] = meta.getColumnType(i + 1);
            typeNames[i] = meta.column_type_names[i];
        }
        types[col_count] = type;
        typeNames[col_count] = typeName;
        col_count = n;
        col_names = names;
        // The metadata is rebuilt, so case sensitivity read by populate is lost: every column is
        // marked case-insensitive.
        meta = new QueryTableMetaData(names.clone(), types, typeNames);
        // This must run before setField. Otherwise the existing rows are still too narrow for
        // column n and the write throws.
        widenRows(n);
        int count = values == null ? 0 : values.size();
        // Rows beyond the query's count are added only as far as values reaches. Rows beyond
        // values keep null in the new column.
        while (row_count < count)
            appendRow(new Object[n]);
        for (int i = 0; i < count; i++)
            setField(i + 1, n, values.get(i));
        return n;
    }

    /** The 1-based number of the column named name (case ignored), or -1. */
    public int findColumn(String name) {
        // When names repeat ignoring case, the first one wins. A null name matches nothing and
        // gives -1.
        for (int i = 0; i < col_count; i++) {
            if (col_names[i].equalsIgnoreCase(name))
                return i + 1;
        }
        return -1;
    }

    /** The query's result metadata (SQL, RECORDCOUNT, CACHED, EXECUTIONTIME...), or null. */
    public java.util.Map getExtendedMetadata() {
        return extendedMetadata;
    }

    public void setExtendedMetadata(java.util.Map extendedMetadata) {
        this.extendedMetadata = extendedMetadata;
    }

    public QueryTable getPreviousTable() {
        return previousTable;
    }

    public QueryTable getNextTable() {
        return nextTable;
    }
}
