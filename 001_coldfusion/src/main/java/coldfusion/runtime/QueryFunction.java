package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The query functions of CFML. Rows and columns are 1-based.
 */
public class QueryFunction {

    /** The column type names QueryNew and QueryAddColumn take, and their JDBC types. */
    private static final String[] TYPE_NAMES = { "INTEGER", "BIGINT", "DOUBLE", "DECIMAL", "VARCHAR", "BINARY",
            "BIT", "TIME", "DATE", "TIMESTAMP", "OBJECT" };
    /**
     * Parallel to TYPE_NAMES, index for index; the two arrays must be changed together.
     */
    private static final int[] TYPES = { Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.VARCHAR,
            Types.BINARY, Types.BIT, Types.TIME, Types.DATE, Types.TIMESTAMP, Types.JAVA_OBJECT };

    public static boolean IsQuery(Object q) {
        return q instanceof QueryTable;
    }

    public static QueryTable QueryNew(String columnList) {
        String[] names = columnNames(columnList);
        return new QueryTable(0, names);
    }

    /** Columns typed by the matching entry of columnTypes; the two lists must be of one length. */
    public static QueryTable QueryNew(String columnList, String columnTypes) {
        String[] names = columnNames(columnList);
        String[] typeList = split(columnTypes);
        // Counted after blank entries are dropped, so "a,,b" has two names and needs two types.
        if (typeList.length != names.length)
            throw new ColumnTypeCountException(names.length, typeList.length);
        int[] types = new int[names.length];
        String[] typeNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // "cf_sql_integer" and "integer" both give INTEGER.
            typeNames[i] = typeName(typeList[i]);
            types[i] = sqlType(typeNames[i]);
        }
        return new QueryTable(0, names, typeNames, types);
    }

    /** Adds one empty row; returns the row count. */
    public static int QueryAddRow(Object query) {
        return QueryAddRow(query, 1);
    }

    /** Adds count empty rows; returns the row count. */
    public static int QueryAddRow(Object query, int count) {
        QueryTable q = query(query);
        int width = q.getColumnList().length;
        // New rows hold only nulls. A count of zero or less adds none.
        for (int i = 0; i < count; i++)
            q.addRow(new Object[width]);
        return q.getRecordCount();
    }

    /**
     * Adds rows from rowData: a struct is one row, an array of structs one row each, a struct of
     * arrays (column name to its values) as many rows as its longest array. Returns the row count.
     */
    public static int QueryAddRow(Object query, Object rowData) {
        QueryTable q = query(query);
        if (rowData instanceof Map) {
            Map m = (Map) rowData;
            // A struct counts as columns only if it is non-empty and every value is a List. One
            // non-list value makes the whole struct a single row, and an empty struct adds one
            // empty row.
            boolean columns = !m.isEmpty();
            int rows = 0;
            for (Iterator i = m.values().iterator(); i.hasNext();) {
                Object v = i.next();
                if (v instanceof List)
                    rows = Math.max(rows, ((List) v).size());
                else
                    columns = false;
            }
            if (!columns) {
                addStructRow(q, m);
            } else {
                // The number of the first new row, taken before the rows are added.
                int first = q.getRecordCount() + 1;
                // As many rows as the longest array. For example, {a:[1,2,3], b:[4]} adds three
                // rows, and b is null in the second and third.
                QueryAddRow(q, rows);
                for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    int col = column(q, String.valueOf(e.getKey()));
                    List values = (List) e.getValue();
                    for (int r = 0; r < values.size(); r++)
                        q.setField(first + r, col, values.get(r));
                }
            }
        } else if (rowData instanceof List) {
            List list = (List) rowData;
            for (int i = 0; i < list.size(); i++)
                addStructRow(q, Cast._Map(list.get(i)));
        } else {
            throw new InvalidRowDataException();
        }
        return q.getRecordCount();
    }

    private static void addStructRow(QueryTable q, Map m) {
        // Every key is resolved to a column before the row is added, so an unknown key throws with
        // the query unchanged.
        int[] cols = new int[m.size()];
        Object[] values = new Object[m.size()];
        int n = 0;
        for (Iterator i = m.entrySet().iterator(); i.hasNext(); n++) {
            Map.Entry e = (Map.Entry) i.next();
            cols[n] = column(q, String.valueOf(e.getKey()));
            values[n] = e.getValue();
        }
        QueryAddRow(q, 1);
        int row = q.getRecordCount();
        for (int i = 0; i < n; i++)
            q.setField(row, cols[i], values[i]);
    }

    public static int QueryAddColumn(Object query, String columnName, List elements) {
        return QueryAddColumn(query, columnName, "OBJECT", elements);
    }

    /** Adds a column filled from elements; returns its column number. */
    public static int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
        QueryTable q = query(query);
        String name = columnName.trim();
        checkName(name);
        if (q.findColumn(name) != -1)
            throw new DuplicateColumnException(name);
        String typeName = typeName(columnType);
        return q.addColumn(name, sqlType(typeName), typeName, elements);
    }

    /** The row's values as a struct of column name to value. */
    public static Struct QueryGetRow(Object query, int rowNum) {
        QueryTable q = query(query);
        checkRow(q, rowNum);
        String[] cols = q.getColumnList();
        Struct row = new Struct();
        for (int i = 0; i < cols.length; i++)
            row.put(cols[i], q.getField(rowNum, i + 1));
        return row;
    }

    /** Sets the column's value in the last row. */
    public static boolean QuerySetCell(Object query, String columnName, Object value) {
        QueryTable q = query(query);
        // On a query without rows the row number is 0, which checkRow rejects.
        return QuerySetCell(q, columnName, value, q.getRecordCount());
    }

    public static boolean QuerySetCell(Object query, String columnName, Object value, int rowNum) {
        QueryTable q = query(query);
        int col = column(q, columnName);
        checkRow(q, rowNum);
        q.setField(rowNum, col, value);
        return true;
    }

    /**
     * One page of the query for a grid: PAGES, TOTAL, STARTROW, ENDROW, RECORDS, COLUMNS (the
     * column names) and ROWS (an array of each row's values).
     */
    public static Struct QueryConvertForGrid(Object gridQuery, double pageNum, double pageSize) {
        QueryTable q = query(gridQuery);
        // Page and size are truncated, so 2.9 becomes 2.
        int page = (int) pageNum;
        int size = (int) pageSize;
        if (page < 1 || size < 1)
            throw new InvalidRowException(page < 1 ? page : size);
        int total = q.getRecordCount();
        // For page 2, size 10 and 15 rows: start 11, end 15, RECORDS 5, PAGES (15 + 9) / 10 = 2. A
        // page past the end has start > end, so no rows and RECORDS 0.
        int start = (page - 1) * size + 1;
        int end = Math.min(start + size - 1, total);
        String[] cols = q.getColumnList();
        Array columns = new Array();
        for (int i = 0; i < cols.length; i++)
            columns.add(cols[i]);
        Array rows = new Array();
        for (int r = start; r <= end; r++) {
            Array row = new Array();
            for (int c = 1; c <= cols.length; c++)
                row.add(q.getField(r, c));
            rows.add(row);
        }
        Struct result = new Struct();
        result.put("PAGES", Integer.valueOf((total + size - 1) / size));
        result.put("TOTAL", Integer.valueOf(total));
        result.put("STARTROW", Integer.valueOf(start));
        result.put("ENDROW", Integer.valueOf(end));
        result.put("RECORDS", Integer.valueOf(Math.max(0, end - start + 1)));
        result.put("COLUMNS", columns);
        result.put("ROWS", rows);
        return result;
    }

    /**
     * What query.key reads: RECORDCOUNT, COLUMNLIST, CURRENTROW, or the named column's value in
     * the current row (empty for null, and for a query without rows); null for an unknown name.
     */
    static Object getElement(QueryTable q, String key) {
        if (key.equalsIgnoreCase("RECORDCOUNT"))
            return Integer.valueOf(q.getRecordCount());
        if (key.equalsIgnoreCase("COLUMNLIST"))
            return String.join(",", q.getColumnList());
        // getCurrentRow() + 1 is used as the row, capped at the row count. A query without rows
        // gives 0, and the column value then reads as an empty string.
        int row = Math.min(q.getCurrentRow() + 1, q.getRecordCount());
        if (key.equalsIgnoreCase("CURRENTROW"))
            return Integer.valueOf(row);
        int col = q.findColumn(key);
        // Here an unknown name gives null, unlike column(), which throws.
        if (col == -1)
            return null;
        Object v = row < 1 ? null : q.getField(row, col);
        return v == null ? "" : v;
    }

    /** What query.column[row] reads: the column's value in that row (empty for null). */
    public static Object getCell(QueryTable q, String column, int row) {
        int col = column(q, column);
        checkRow(q, row);
        Object v = q.getField(row, col);
        return v == null ? "" : v;
    }

    static QueryTable query(Object query) {
        if (query instanceof QueryTable)
            return (QueryTable) query;
        throw new Cast.ValueConversionException(query, "query");
    }

    /** The 1-based number of the named column; an unknown name is an error. */
    static int column(QueryTable q, String name) {
        int col = q.findColumn(name.trim());
        if (col == -1)
            throw new ColumnNotFoundException(name, q.getColumnList());
        return col;
    }

    private static void checkRow(QueryTable q, int row) {
        if (row < 1 || row > q.getRecordCount())
            throw new InvalidRowException(row);
    }

    private static String[] split(String list) {
        // A null list gives no names. Names are trimmed, and blank entries are dropped.
        StringTokenizer st = new StringTokenizer(list == null ? "" : list, ",");
        List result = new ArrayList();
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0)
                result.add(s);
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    private static String[] columnNames(String columnList) {
        String[] names = split(columnList);
        for (int i = 0; i < names.length; i++) {
            checkName(names[i]);
            for (int j = 0; j < i; j++) {
                // Compared ignoring case, so "id,ID" is a duplicate.
                if (names[j].equalsIgnoreCase(names[i]))
                    throw new DuplicateColumnException(names[i]);
            }
        }
        return names;
    }

    /** A column name starts with a letter or underscore and goes on with letters, digits and underscores. */
    private static void checkName(String name) {
        // Character.isLetter also accepts letters outside ASCII.
        boolean ok = name.length() > 0 && (Character.isLetter(name.charAt(0)) || name.charAt(0) == '_');
        for (int i = 1; ok && i < name.length(); i++) {
            char c = name.charAt(i);
            ok = Character.isLetterOrDigit(c) || c == '_';
        }
        if (!ok)
            throw new QueryColumnNameException(name);
    }

    /** The upper-case type name, "CF_SQL_" taken off; an unknown type is an error. */
    private static String typeName(String type) {
        String t = type.trim().toUpperCase();
        if (t.startsWith("CF_SQL_"))
            t = t.substring(7);
        // Called only to reject an unknown type; its result is not needed here.
        sqlType(t);
        return t;
    }

    private static int sqlType(String typeName) {
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(typeName))
                return TYPES[i];
        }
        throw new InvalidColumnTypeException(typeName);
    }

    /** A column name that is no valid CFML variable name. */
    public static class QueryColumnNameException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String col_name;

        public QueryColumnNameException(String col_name) {
            this.col_name = col_name;
            msg = "The column name " + col_name + " is invalid.";
        }
    }

    /** A column the query does not have. */
    public static class ColumnNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String column;

        public ColumnNotFoundException(String column, String[] columns) {
            this.column = column;
            msg = "Column " + column + " is not present in the query: " + String.join(",", columns) + ".";
        }
    }

    /** A column name given twice. */
    public static class DuplicateColumnException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public DuplicateColumnException(String column) {
            msg = "The column " + column + " is already in the query.";
        }
    }

    /** A row number outside the query. */
    public static class InvalidRowException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public int row;

        public InvalidRowException(int row) {
            this.row = row;
            msg = "The row number " + row + " is out of range.";
        }
    }

    /** A column type QueryNew does not know. */
    public static class InvalidColumnTypeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidColumnTypeException(String type) {
            msg = "The column type " + type + " is invalid; use one of " + String.join(",", TYPE_NAMES) + ".";
        }
    }

    /** Column names and column types of different counts. */
    public static class ColumnTypeCountException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ColumnTypeCountException(int columns, int types) {
            msg = "The query has " + columns + " columns but " + types + " column types.";
        }
    }

    /** Row data that is neither a struct nor an array of structs. */
    public static class InvalidRowDataException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidRowDataException() {
            msg = "The row data must be a struct or an array of structs.";
        }
    }
}
