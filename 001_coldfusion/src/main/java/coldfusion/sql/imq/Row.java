package coldfusion.sql.imq;

/**
 * One row of an in-memory query table.
 */
public class Row {

    public Object getColumn(int column) {
        throw new UnsupportedOperationException("not written yet");
    }
}
