package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.util.List;

/**
 * The query functions of CFML.
 */
public class QueryFunction {

    public static boolean IsQuery(Object q) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static QueryTable QueryNew(String columnList) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static QueryTable QueryNew(String columnList, String columnTypes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int QueryAddRow(Object query) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int QueryAddRow(Object query, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int QueryAddRow(Object query, Object rowData) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int QueryAddColumn(Object query, String columnName, List elements) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Struct QueryGetRow(Object query, int rowNum) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean QuerySetCell(Object query, String columnName, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean QuerySetCell(Object query, String columnName, Object value, int rowNum) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Struct QueryConvertForGrid(Object gridQuery, double pageNum, double pageSize) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A column name that is no valid CFML variable name. */
    public static class QueryColumnNameException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String col_name;

        public QueryColumnNameException(String col_name) {
            this.col_name = col_name;
        }
    }
}
