package coldfusion.sql;

/**
 * Base of the result tables that query execution returns.
 */
public class Table implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds no state; the subclasses carry the table data.
     */
    public Table() {
    }
}
