package coldfusion.tagext.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.sql.DataSource;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.DataSourceService;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFNoResultSetTable;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.QueryDetails;
import coldfusion.sql.QueryTable;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTag;

/**
 * The cfquery tag; QueryExecute runs SQL through it too. The tag's body is the SQL; its
 * cfqueryparam children write '?' into it and bind their values to the tag's SqlImpl.
 */
public class QueryTag extends GenericTag implements BodyTag {
    private String sql;

    private String name;
    private String datasource;
    private String dbtype;
    private String username;
    private String password;
    /**
     * -1 means no row limit; execute() then passes null.
     */
    private int maxrows = -1;
    private int blockfactor;
    private int timeout;
    /** How long a cached result is used, in days (a CFML time span); 0 for no caching. */
    private double cachedwithin;
    private Date cachedafter;
    private boolean debug;
    private String result;
    private String returntype;
    private String columnkey;
    private Object ormoptions;
    /**
     * Replaced in doStartTag, so parameters bound in an earlier run never carry over.
     */
    private SqlImpl sqlImpl = new SqlImpl();

    public QueryTag() {
    }

    /** A tag set up from QueryExecute's options (datasource, maxrows...). */
    public QueryTag(Map options) {
        // Outside a request pageContext stays null, so neither name nor result is set as a
        // variable.
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null)
            pageContext = fc.pageContext;
        if (options == null)
            return;
        for (Iterator i = options.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Option names are case-insensitive. Unknown keys are ignored, and columnkey and
            // ormoptions cannot be set here.
            String key = String.valueOf(e.getKey()).toLowerCase();
            Object v = e.getValue();
            if (key.equals("datasource"))
                datasource = Cast._String(v);
            else if (key.equals("dbtype"))
                dbtype = Cast._String(v);
            else if (key.equals("username"))
                username = Cast._String(v);
            else if (key.equals("password"))
                password = Cast._String(v);
            else if (key.equals("maxrows"))
                maxrows = Cast._int(v);
            else if (key.equals("blockfactor"))
                blockfactor = Cast._int(v);
            else if (key.equals("timeout"))
                timeout = Cast._int(v);
            else if (key.equals("cachedwithin"))
                cachedwithin = Cast._double(v);
            else if (key.equals("cachedafter"))
                cachedafter = Cast._Date(v);
            else if (key.equals("debug"))
                debug = Cast._boolean(v);
            else if (key.equals("result"))
                result = Cast._String(v);
            else if (key.equals("name"))
                name = Cast._String(v);
            else if (key.equals("returntype"))
                returntype = Cast._String(v);
        }
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMaxrows(int maxrows) {
        this.maxrows = maxrows;
    }

    public void setBlockfactor(int blockfactor) {
        this.blockfactor = blockfactor;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCachedwithin(double cachedwithin) {
        this.cachedwithin = cachedwithin;
    }

    public void setCachedafter(Date cachedafter) {
        this.cachedafter = cachedafter;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setReturntype(String returntype) {
        this.returntype = returntype;
    }

    public void setColumnkey(String columnkey) {
        this.columnkey = columnkey;
    }

    public void setOrmoptions(Object ormoptions) {
        this.ormoptions = ormoptions;
    }

    /**
     * Queries are recorded for the debugging output when the debug option asks for it, or when
     * the debugging service is on and shows its output.
     */
    public void initDebugSetting() {
        DebuggingService ds = ServiceFactory.getDebuggingService();
        // An OR, so a debug attribute that is already true stays on whatever the service's state.
        debug = debug || (ds != null && ds.isEnabled() && ds.getShowdebug());
    }

    /**
     * Checks the SQL and the attributes before the query runs: a datasource (the application's
     * default when none is named), SQL that is not empty, a query against a datasource and a
     * query return type.
     */
    public void doValidate() throws JspException {
        if (datasource == null) {
            FusionContext fc = FusionContext.getCurrent();
            // The application's default datasource applies only inside a named application and
            // only when none is given.
            if (fc != null && fc.getApplicationName() != null) {
                Object dflt = AppHelper.getApplicationSetting("datasource");
                datasource = dflt == null ? null : dflt.toString();
            }
        }
        // Only dbtype "datasource" and returntype "query" are accepted. Both are checked before
        // the datasource and the SQL.
        if (dbtype != null && !dbtype.equalsIgnoreCase("datasource"))
            throw new QueryAttributeException("dbtype", dbtype);
        if (returntype != null && !returntype.equalsIgnoreCase("query"))
            throw new QueryAttributeException("returntype", returntype);
        // A blank name counts as no datasource.
        if (datasource == null || datasource.trim().length() == 0)
            throw new NoDatasourceException();
        if (sql == null || sql.trim().length() == 0)
            throw new EmptySqlException();
    }

    public void setSqlStringToImpl(String sql) {
        sqlImpl.setSql(sql);
    }

    public SqlImpl getSqlImpl() {
        return sqlImpl;
    }

    public int doStartTag() throws JspException {
        // A fresh SqlImpl before the body runs, so this run's cfqueryparam children bind into it
        // alone.
        sqlImpl = new SqlImpl();
        // The body is buffered, so the SQL with its '?' marks is captured in bodyContent and not
        // written to the page.
        return EVAL_BODY_BUFFERED;
    }

    public void doInitBody() throws JspException {
    }

    public int doAfterBody() throws JspException {
        // The body is evaluated once.
        return SKIP_BODY;
    }

    /** The body, with its parameters written as '?', is the SQL that runs. */
    public int doEndTag() throws JspException {
        // A tag without a body gets empty SQL, which doValidate rejects.
        setSql(bodyContent == null ? "" : bodyContent.getString().trim());
        doValidate();
        // The SQL reaches SqlImpl only after validation has passed.
        setSqlStringToImpl(getSql());
        startQueryExecution();
        return EVAL_PAGE;
    }

    public void release() {
        sql = name = datasource = dbtype = username = password = result = returntype = columnkey = null;
        maxrows = -1;
        blockfactor = timeout = 0;
        cachedwithin = 0;
        cachedafter = null;
        ormoptions = null;
        debug = false;
        sqlImpl = new SqlImpl();
        bodyContent = null;
    }

    /**
     * Runs the query; the result is the query, or the result struct of a statement without one.
     * With cachedwithin (or cachedafter) a cached result of the same SQL, parameters and
     * datasource is used while it is young enough; otherwise the result is cached. The query goes
     * into the variable name, the result struct (SQL, RECORDCOUNT, CACHED, EXECUTIONTIME...) into
     * the variable result.
     */
    public Object startQueryExecution() throws JspException {
        DataSourceService dss = ServiceFactory.getDataSourceService();
        if (dss == null)
            throw new NoDatasourceServiceException();
        String sqlText = sqlImpl.getSql();
        // Either attribute turns caching on. isFresh() checks cachedafter first when both are set.
        boolean caching = cachedwithin > 0 || cachedafter != null;
        QueryDetails key = null;
        Table table = null;
        boolean cached = false;
        long executionTime = 0;
        if (caching) {
            // The key also holds the parameter values, username and maxrows, so any difference
            // among them is cached as a separate entry.
            key = new QueryDetails(datasource, sqlText, sqlImpl.getParamValues(), username, maxrows);
            Object c = dss.getCachedQuery(key, null);
            // A stale or missing entry falls through to a new run, whose result replaces the cache
            // entry.
            if (c instanceof CachedQuery && isFresh((CachedQuery) c)) {
                table = ((CachedQuery) c).getResult();
                executionTime = ((CachedQuery) c).getExecutionTime();
                cached = true;
            }
        }
        if (table == null) {
            long start = System.currentTimeMillis();
            table = execute(dss, sqlText);
            // Wall-clock time, including getting the connection.
            executionTime = System.currentTimeMillis() - start;
            if (caching) {
                // Days to milliseconds: cachedwithin 0.25 becomes 21,600,000 ms, or 6 hours. With
                // only cachedafter, no lifetime is passed.
                Long within = cachedwithin > 0 ? Long.valueOf((long) (cachedwithin * 86400000L)) : null;
                dss.setCachedQuery(key, new CachedQuery(table, executionTime), within, false, null, null);
            }
        }

        Struct res = new Struct();
        res.put("SQL", sqlText);
        res.put("CACHED", Boolean.valueOf(cached));
        res.put("EXECUTIONTIME", Long.valueOf(executionTime));
        List values = sqlImpl.getParamValues();
        // SQLPARAMETERS is present only when something was bound.
        if (!values.isEmpty()) {
            Array params = new Array();
            params.addAll(values);
            res.put("SQLPARAMETERS", params);
        }
        Object returned;
        if (table instanceof QueryTable) {
            QueryTable q = (QueryTable) table;
            res.put("RECORDCOUNT", Integer.valueOf(q.getRecordCount()));
            res.put("COLUMNLIST", String.join(",", q.getColumnList()));
            // The result struct also becomes the query's metadata.
            q.setExtendedMetadata(res);
            returned = q;
            if (name != null && pageContext != null)
                pageContext.setAttribute(name, q);
        } else {
            CFNoResultSetTable t = (CFNoResultSetTable) table;
            // A negative update count is reported as 0, and so is a missing table.
            res.put("RECORDCOUNT", Integer.valueOf(t == null ? 0 : Math.max(t.getUpdateCount(), 0)));
            if (t != null && t.getGeneratedKeysMap() != null) {
                res.putAll(t.getGeneratedKeysMap());
                // GENERATEDKEY is the first value the generated-keys map yields, so which column
                // it is depends on that map's order.
                res.put("GENERATEDKEY", t.getGeneratedKeysMap().values().iterator().next());
            }
            returned = res;
        }
        if (result != null && pageContext != null)
            pageContext.setAttribute(result, res);
        return returned;
    }

    private boolean isFresh(CachedQuery c) {
        if (cachedafter != null)
            return c.getCreationTime() >= cachedafter.getTime();
        // For example, cachedwithin 1 keeps an entry fresh for 86,400,000 ms, or 24 hours.
        return System.currentTimeMillis() - c.getCreationTime() < (long) (cachedwithin * 86400000L);
    }

    /** Runs the SQL on the datasource, or on the connection of the enclosing transaction. */
    private Table execute(DataSourceService dss, String sqlText) {
        Connection con = null;
        // Inside a transaction the connection belongs to the transaction and is not closed here.
        TransactionTag tx = TransactionTag.getCurrent();
        try {
            DataSource ds = dss.getDatasource(datasource);
            if (ds == null)
                throw new DatasourceNotFoundException(datasource);
            if (dss.disableConnection(datasource))
                throw new DatasourceDisabledException(datasource);
            if (tx != null)
                con = tx.getConnection(datasource, ds, username, password);
            else
                con = username != null ? ds.getConnection(username, password) : ds.getConnection();
            // maxrows 0 is passed as 0. A timeout or blockfactor of 0 or less is passed as null.
            return dss.executeQuery(con, sqlText, sqlImpl.getParameterList(), maxrows >= 0 ? Integer.valueOf(maxrows) : null,
                    timeout > 0 ? Integer.valueOf(timeout) : null, blockfactor > 0 ? Integer.valueOf(blockfactor) : null,
                    null, datasource, null);
        } catch (SQLException e) {
            // Only SQLExceptions are wrapped, with the SQL attached. The datasource errors above
            // propagate unchanged.
            throw new QueryException(e, sqlText);
        } finally {
            if (tx == null && con != null) {
                try {
                    // A failing close is ignored, so it neither replaces the result nor hides an
                    // error already thrown.
                    con.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /** A date, time or timestamp value converted to the JDBC type sqlType. */
    public static Object processSpecialSqlTypes(Object value, int sqlType) {
        // Any sqlType other than DATE or TIME gives a Timestamp.
        Date d = Cast._Date(value);
        if (sqlType == Types.DATE)
            return new java.sql.Date(d.getTime());
        if (sqlType == Types.TIME)
            return new java.sql.Time(d.getTime());
        return new java.sql.Timestamp(d.getTime());
    }

    /** The cached query's result with the query metadata (cached, execution time...) set. */
    public static Object addMetadataToQueryResult(CachedQuery query) {
        Table t = query.getResult();
        if (t instanceof QueryTable) {
            QueryTable q = (QueryTable) t;
            Struct meta = new Struct();
            // Existing metadata is copied first, then CACHED, EXECUTIONTIME, RECORDCOUNT and
            // COLUMNLIST override it.
            if (q.getExtendedMetadata() != null)
                meta.putAll(q.getExtendedMetadata());
            meta.put("CACHED", Boolean.TRUE);
            meta.put("EXECUTIONTIME", Long.valueOf(query.getExecutionTime()));
            meta.put("RECORDCOUNT", Integer.valueOf(q.getRecordCount()));
            meta.put("COLUMNLIST", String.join(",", q.getColumnList()));
            q.setExtendedMetadata(meta);
        }
        return t;
    }

    /** An error of the database, with the SQL that met it. */
    public static class QueryException extends DatabaseException {
        private static final long serialVersionUID = 1L;

        public String sql;

        public QueryException(SQLException cause, String sql) {
            super(cause);
            this.sql = sql;
            // The driver's message follows a fixed prefix.
            msg = "Error Executing Database Query. " + cause.getMessage();
        }
    }

    public static class DatasourceNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String dsn;

        public DatasourceNotFoundException(String dsn) {
            this.dsn = dsn;
            msg = "Datasource " + dsn + " could not be found.";
        }
    }

    public static class DatasourceDisabledException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public DatasourceDisabledException(String dsn) {
            msg = "The connections of datasource " + dsn + " are disabled.";
        }
    }

    public static class NoDatasourceException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public NoDatasourceException() {
            msg = "The query has no datasource: name one with the datasource attribute or the application's default.";
        }
    }

    public static class NoDatasourceServiceException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public NoDatasourceServiceException() {
            msg = "The datasource service is not running.";
        }
    }

    public static class EmptySqlException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public EmptySqlException() {
            msg = "The query has no SQL.";
        }
    }

    public static class QueryAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public QueryAttributeException(String attribute, String value) {
            msg = "The value " + value + " of the attribute " + attribute + " is not supported.";
        }
    }
}
