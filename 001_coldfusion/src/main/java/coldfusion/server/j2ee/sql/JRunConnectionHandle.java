package coldfusion.server.j2ee.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection handle handed out by a datasource; the physical connection is the driver's own
 * and every call goes to it.
 */
public class JRunConnectionHandle implements Connection {

    private final Connection physical;

    public JRunConnectionHandle(Connection physical) {
        this.physical = physical;
    }

    public Connection getPhysicalConnection() {
        return physical;
    }

    /** True when the driver speaks JDBC 4 or later (client info, among others). */
    public boolean isJDBC4Supported() {
        try {
            return physical.getMetaData().getJDBCMajorVersion() >= 4;
        } catch (SQLException | AbstractMethodError e) {
            return false;
        }
    }

    public void close() throws SQLException {
        physical.close();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : physical.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || physical.isWrapperFor(iface);
    }


    public java.sql.Statement createStatement() throws java.sql.SQLException {
        return physical.createStatement();
    }

    public java.sql.PreparedStatement prepareStatement(String a0) throws java.sql.SQLException {
        return physical.prepareStatement(a0);
    }

    public java.sql.CallableStatement prepareCall(String a0) throws java.sql.SQLException {
        return physical.prepareCall(a0);
    }

    public String nativeSQL(String a0) throws java.sql.SQLException {
        return physical.nativeSQL(a0);
    }

    public void setAutoCommit(boolean a0) throws java.sql.SQLException {
        physical.setAutoCommit(a0);
    }

    public boolean getAutoCommit() throws java.sql.SQLException {
        return physical.getAutoCommit();
    }

    public void commit() throws java.sql.SQLException {
        physical.commit();
    }

    public void rollback() throws java.sql.SQLException {
        physical.rollback();
    }

    public boolean isClosed() throws java.sql.SQLException {
        return physical.isClosed();
    }

    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return physical.getMetaData();
    }

    public void setReadOnly(boolean a0) throws java.sql.SQLException {
        physical.setReadOnly(a0);
    }

    public boolean isReadOnly() throws java.sql.SQLException {
        return physical.isReadOnly();
    }

    public void setCatalog(String a0) throws java.sql.SQLException {
        physical.setCatalog(a0);
    }

    public String getCatalog() throws java.sql.SQLException {
        return physical.getCatalog();
    }

    public void setTransactionIsolation(int a0) throws java.sql.SQLException {
        physical.setTransactionIsolation(a0);
    }

    public int getTransactionIsolation() throws java.sql.SQLException {
        return physical.getTransactionIsolation();
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return physical.getWarnings();
    }

    public void clearWarnings() throws java.sql.SQLException {
        physical.clearWarnings();
    }

    public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException {
        return physical.createStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1, a2);
    }

    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2) throws java.sql.SQLException {
        return physical.prepareCall(a0, a1, a2);
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException {
        return physical.getTypeMap();
    }

    public void setTypeMap(java.util.Map<String, Class<?>> a0) throws java.sql.SQLException {
        physical.setTypeMap(a0);
    }

    public void setHoldability(int a0) throws java.sql.SQLException {
        physical.setHoldability(a0);
    }

    public int getHoldability() throws java.sql.SQLException {
        return physical.getHoldability();
    }

    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return physical.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint(String a0) throws java.sql.SQLException {
        return physical.setSavepoint(a0);
    }

    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
        physical.rollback(a0);
    }

    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
        physical.releaseSavepoint(a0);
    }

    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
        return physical.createStatement(a0, a1, a2);
    }

    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1, a2, a3);
    }

    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return physical.prepareCall(a0, a1, a2, a3);
    }

    public java.sql.PreparedStatement prepareStatement(String a0, int a1) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(String a0, int[] a1) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(String a0, String[] a1) throws java.sql.SQLException {
        return physical.prepareStatement(a0, a1);
    }

    public java.sql.Clob createClob() throws java.sql.SQLException {
        return physical.createClob();
    }

    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return physical.createBlob();
    }

    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return physical.createNClob();
    }

    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return physical.createSQLXML();
    }

    public boolean isValid(int a0) throws java.sql.SQLException {
        return physical.isValid(a0);
    }

    public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException {
        physical.setClientInfo(a0, a1);
    }

    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
        physical.setClientInfo(a0);
    }

    public String getClientInfo(String a0) throws java.sql.SQLException {
        return physical.getClientInfo(a0);
    }

    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return physical.getClientInfo();
    }

    public java.sql.Array createArrayOf(String a0, Object[] a1) throws java.sql.SQLException {
        return physical.createArrayOf(a0, a1);
    }

    public java.sql.Struct createStruct(String a0, Object[] a1) throws java.sql.SQLException {
        return physical.createStruct(a0, a1);
    }

    public void setSchema(String a0) throws java.sql.SQLException {
        physical.setSchema(a0);
    }

    public String getSchema() throws java.sql.SQLException {
        return physical.getSchema();
    }

    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
        physical.abort(a0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
        physical.setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws java.sql.SQLException {
        return physical.getNetworkTimeout();
    }
}
