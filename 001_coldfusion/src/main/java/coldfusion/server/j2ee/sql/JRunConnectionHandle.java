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

    public java.sql.PreparedStatement prepareStatement(String sql) throws java.sql.SQLException {
        return physical.prepareStatement(sql);
    }

    public java.sql.CallableStatement prepareCall(String sql) throws java.sql.SQLException {
        return physical.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws java.sql.SQLException {
        return physical.nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
        physical.setAutoCommit(autoCommit);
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

    public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
        physical.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws java.sql.SQLException {
        return physical.isReadOnly();
    }

    public void setCatalog(String catalog) throws java.sql.SQLException {
        physical.setCatalog(catalog);
    }

    public String getCatalog() throws java.sql.SQLException {
        return physical.getCatalog();
    }

    public void setTransactionIsolation(int level) throws java.sql.SQLException {
        physical.setTransactionIsolation(level);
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

    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return physical.createStatement(resultSetType, resultSetConcurrency);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return physical.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return physical.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException {
        return physical.getTypeMap();
    }

    public void setTypeMap(java.util.Map<String, Class<?>> map) throws java.sql.SQLException {
        physical.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws java.sql.SQLException {
        physical.setHoldability(holdability);
    }

    public int getHoldability() throws java.sql.SQLException {
        return physical.getHoldability();
    }

    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return physical.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint(String name) throws java.sql.SQLException {
        return physical.setSavepoint(name);
    }

    public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        physical.rollback(savepoint);
    }

    public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        physical.releaseSavepoint(savepoint);
    }

    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return physical.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return physical.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return physical.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return physical.prepareStatement(sql, autoGeneratedKeys);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws java.sql.SQLException {
        return physical.prepareStatement(sql, columnIndexes);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws java.sql.SQLException {
        return physical.prepareStatement(sql, columnNames);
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

    public boolean isValid(int timeout) throws java.sql.SQLException {
        return physical.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
        physical.setClientInfo(name, value);
    }

    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
        physical.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws java.sql.SQLException {
        return physical.getClientInfo(name);
    }

    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return physical.getClientInfo();
    }

    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws java.sql.SQLException {
        return physical.createArrayOf(typeName, elements);
    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws java.sql.SQLException {
        return physical.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws java.sql.SQLException {
        physical.setSchema(schema);
    }

    public String getSchema() throws java.sql.SQLException {
        return physical.getSchema();
    }

    public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
        physical.abort(executor);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
        physical.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws java.sql.SQLException {
        return physical.getNetworkTimeout();
    }
}
