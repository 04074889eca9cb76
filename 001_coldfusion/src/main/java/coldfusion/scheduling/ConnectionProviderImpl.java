package coldfusion.scheduling;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * Gives the clustered scheduler its database connections.
 */
public class ConnectionProviderImpl implements ConnectionProvider {

    public Connection getConnection() throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shutdown() throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initialize() throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }
}
