package coldfusion.server.j2ee.sql;

import java.sql.Connection;

/**
 * A pooled connection handle; the physical connection is the driver's own.
 */
public abstract class JRunConnectionHandle implements Connection {

    public Connection getPhysicalConnection() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isJDBC4Supported() {
        throw new UnsupportedOperationException("not written yet");
    }
}
