package coldfusion.sql;

import coldfusion.runtime.ApplicationException;

import java.sql.SQLException;

/**
 * A datasource could not be created from its definition.
 */
public class DataSourceCreateException extends ApplicationException {

    public String dsn;

    public DataSourceCreateException(SQLException cause, String dsn) {
        super(cause);
        this.dsn = dsn;
    }
}
