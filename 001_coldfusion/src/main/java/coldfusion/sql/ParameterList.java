package coldfusion.sql;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The parameters of a query or stored procedure call.
 */
public class ParameterList {

    public ParameterList() {
    }

    public int length() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setStatement(Statement stmt) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setOutParameters(CallableStatement stmt) throws SQLException {
        throw new UnsupportedOperationException("not written yet");
    }
}
