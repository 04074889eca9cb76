package coldfusion.tagext.sql;

import coldfusion.runtime.Cast;
import coldfusion.sql.ParameterList;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The statement a QueryTag runs: its SQL and its parameters, in the order of their '?'.
 */
public class SqlImpl {

    private String sql;
    private final List<Object[]> params = new ArrayList<Object[]>();

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /** Binds the next positional parameter: value, SQL type, scale, type name and its options. */
    public void setInParam(Object value, int sqlType, int scale, String typeName, Object options) {
        // Entries are appended, so the order of calls is the order of the '?' they fill.
        params.add(new Object[] { value, Integer.valueOf(sqlType), Integer.valueOf(scale), typeName });
    }

    /** The parameters' values as they were given, in order. */
    public List getParamValues() {
        List values = new ArrayList(params.size());
        for (int i = 0; i < params.size(); i++)
            values.add(params.get(i)[0]);
        return values;
    }

    /** The parameters with each value converted to the Java type of its SQL type. */
    public ParameterList getParameterList() {
        ParameterList list = new ParameterList();
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            int type = ((Integer) p[1]).intValue();
            // The value is converted here, when the list is built, so getParamValues still returns
            // the values as they were bound.
            list.add(toSqlValue(p[0], type), type, ((Integer) p[2]).intValue(), false);
        }
        return list;
    }

    /** A CFML value as the Java type JDBC binds for type; null stays null. */
    static Object toSqlValue(Object v, int type) {
        // Null returns before the switch, so no cast ever sees it.
        if (v == null)
            return null;
        switch (type) {
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return Integer.valueOf(Cast._int(v));
        case Types.BIGINT:
            return Long.valueOf(Cast._long(v));
        case Types.DOUBLE:
        case Types.FLOAT:
            return Double.valueOf(Cast._double(v));
        case Types.REAL:
            // REAL goes through double and is then narrowed, so 0.1 becomes the nearest float.
            return Float.valueOf((float) Cast._double(v));
        case Types.DECIMAL:
        case Types.NUMERIC:
            return Cast._BigDecimal(v);
        case Types.BIT:
            return Boolean.valueOf(Cast._boolean(v));
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
            return Cast._String(v);
        default:
            // Any other type, such as dates or binaries, is passed on unconverted.
            return v;
        }
    }
}
