package coldfusion.sql;

import java.security.BasicPermission;

/**
 * Permission to use a datasource, named by the datasource.
 */
public class DataSourcePermission extends BasicPermission {

    public DataSourcePermission(String name) {
        super(name);
    }
}
