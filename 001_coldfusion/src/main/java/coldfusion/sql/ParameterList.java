package coldfusion.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The parameters of a query or stored procedure call, bound in order to the statement's '?'.
 */
public class ParameterList {

    private final ArrayList<Object[]> params = new ArrayList<Object[]>();

    public ParameterList() {
    }

    public int length() {
        return params.size();
    }

    /**
     * Adds the next parameter: its value, JDBC type and scale (-1 for none). An OUT parameter is
     * registered on a callable statement and its value read back after the call.
     */
    public void add(Object value, int sqlType, int scale, boolean out) {
        add(value, sqlType, scale, !out, out);
    }

    /** Adds the next parameter; an INOUT one (in and out) is bound and registered both. */
    public void add(Object value, int sqlType, int scale, boolean in, boolean out) {
        params.add(new Object[] { value, Integer.valueOf(sqlType), Integer.valueOf(scale), Boolean.valueOf(out),
                Boolean.valueOf(in) });
    }

    /** The value of the 1-based parameter (an OUT parameter's after the call). */
    public Object getValue(int index) {
        return params.get(index - 1)[0];
    }

    /** Binds every parameter to stmt; a null value binds SQL NULL of the parameter's type. */
    public void setStatement(Statement stmt) throws SQLException {
        PreparedStatement ps = (PreparedStatement) stmt;
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            int type = ((Integer) p[1]).intValue();
            int scale = ((Integer) p[2]).intValue();
            if (((Boolean) p[3]).booleanValue()) {
                ((CallableStatement) stmt).registerOutParameter(i + 1, type);
            }
            if (!((Boolean) p[4]).booleanValue()) {
                continue; // an OUT parameter has no value to bind
            }
            if (p[0] == null || type == Types.NULL) {
                ps.setNull(i + 1, type == Types.NULL ? Types.VARCHAR : type);
            } else if (scale >= 0) {
                ps.setObject(i + 1, p[0], type, scale);
            } else {
                ps.setObject(i + 1, p[0], type);
            }
        }
    }

    /** Reads the values of the OUT parameters from the executed call. */
    public void setOutParameters(CallableStatement stmt) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            if (((Boolean) p[3]).booleanValue())
                p[0] = stmt.getObject(i + 1);
        }
    }
}
