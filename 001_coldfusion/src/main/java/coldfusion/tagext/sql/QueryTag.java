package coldfusion.tagext.sql;

import java.util.Map;

import javax.servlet.jsp.JspException;

import coldfusion.sql.CachedQuery;
import coldfusion.tagext.GenericTag;

/**
 * The cfquery tag; QueryExecute runs SQL through it too.
 */
public class QueryTag extends GenericTag {
    private String sql;

    /** A tag set up from QueryExecute's options (datasource, maxrows...). */
    public QueryTag(Map options) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void initDebugSetting() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Checks the SQL and the attributes before the query runs. */
    public void doValidate() throws JspException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSqlStringToImpl(String sql) {
        throw new UnsupportedOperationException("not written yet");
    }

    public SqlImpl getSqlImpl() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Runs the query; the result is the query, or the result struct of a statement without one. */
    public Object startQueryExecution() throws JspException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A date, time or timestamp value converted to the JDBC type sqlType. */
    public static Object processSpecialSqlTypes(Object value, int sqlType) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The cached query's result with the query metadata (cached, execution time...) set. */
    public static Object addMetadataToQueryResult(CachedQuery query) {
        throw new UnsupportedOperationException("not written yet");
    }
}
