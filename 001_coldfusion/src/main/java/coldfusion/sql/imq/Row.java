package coldfusion.sql.imq;

/**
 * One row of an in-memory query table. It keeps the array it was made from, columns 0-based.
 */
public class Row implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so that imqTable.widenRows can replace it with a wider array.
     */
    Object[] data;

    public Row(Object[] data) {
        this.data = data;
    }

    public Object getColumn(int column) {
        // Here the column is 0-based, unlike QueryTable's fields.
        return data[column];
    }
}
