package coldfusion.sql;

/**
 * Base of the result tables that query execution returns.
 */
public class Table {

    public Table() {
    }
}
