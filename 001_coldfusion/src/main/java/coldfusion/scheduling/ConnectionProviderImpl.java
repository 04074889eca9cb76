package coldfusion.scheduling;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * Gives the clustered scheduler its database connections: those of the cluster datasource
 * (CronServiceImpl.dsname).
 */
public class ConnectionProviderImpl implements ConnectionProvider {

    public Connection getConnection() throws SQLException {
        try {
            return CronServiceImpl.getClusterDatasource().getConnection();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /** The datasource's connections are the datasource service's; nothing to close here. */
    public void shutdown() throws SQLException {
    }

    /**
     * Nothing to prepare; the datasource is looked up again on each getConnection.
     */
    public void initialize() throws SQLException {
    }
}
