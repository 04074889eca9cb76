package coldfusion.sql;

import coldfusion.sql.imq.imqTable;

import java.sql.ResultSet;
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

    public QueryTable() {
    }

    public QueryTable(int rows, String[] columns) {
        throw new UnsupportedOperationException("not written yet");
    }

    public QueryTable(int rows, String[] columns, String[] columnTypeNames, int[] columnTypes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void populate(ResultSet rs) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void populate(ResultSet rs, int maxRows) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public void addRow(Object[] row) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setField(int row, int column, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getField(int row, int column) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String[] getColumnList() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getRecordCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCurrentRow() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isLast() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean next() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not written yet");
    }
}
