package coldfusion.tagext.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.sql.DataSource;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;

/**
 * The cfstoredproc tag: calls the procedure with the parameters of its cfprocparam children, puts
 * the OUT and INOUT values into their variables and the result sets its cfprocresult children ask
 * for into theirs. The result struct (the variable result, else cfstoredproc) holds EXECUTIONTIME
 * and, with returncode, the procedure's STATUSCODE.
 */
public class StoredProcTag extends GenericTag implements BodyTag {

    private String procedure;
    private String datasource;
    private String result;
    private boolean returncode;
    /** Per parameter: value, SQL type, scale, in, out, variable. */
    private List<Object[]> params = new ArrayList<Object[]>();
    /** Per result: name, 1-based result set number. */
    private List<Object[]> results = new ArrayList<Object[]>();

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setReturncode(boolean returncode) {
        this.returncode = returncode;
    }

    /** The stored procedure tag that tag is inside; an error for one outside any. */
    static StoredProcTag enclosing(Tag tag, String name) {
        Tag t = tag.getParent();
        while (t != null && !(t instanceof StoredProcTag))
            t = t.getParent();
        if (t == null)
            throw new OutsideStoredProcException(name);
        return (StoredProcTag) t;
    }

    void addParam(Object value, int sqlType, int scale, boolean in, boolean out, String variable) {
        params.add(new Object[] { value, Integer.valueOf(sqlType), Integer.valueOf(scale), Boolean.valueOf(in),
                Boolean.valueOf(out), variable });
    }

    void addResult(String name, int resultset) {
        results.add(new Object[] { name, Integer.valueOf(resultset) });
    }

    public int doStartTag() throws JspException {
        // The lists are emptied at the start of each use, because the child tags add to them
        // during the body and a handler may be reused.
        params = new ArrayList<Object[]>();
        results = new ArrayList<Object[]>();
        return EVAL_BODY_BUFFERED;
    }

    public void doInitBody() throws JspException {
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // The application's datasource setting is the default only when the request runs in a
        // named application. An attribute given on the tag always wins.
        if (datasource == null && FusionContext.getCurrent() != null && FusionContext.getCurrent().getApplicationName() != null) {
            Object dflt = AppHelper.getApplicationSetting("datasource");
            datasource = dflt == null ? null : dflt.toString();
        }
        if (datasource == null || datasource.trim().length() == 0)
            throw new QueryTag.NoDatasourceException();
        DataSourceService dss = ServiceFactory.getDataSourceService();
        if (dss == null)
            throw new QueryTag.NoDatasourceServiceException();

        ParameterList list = new ParameterList();
        // With returncode the call reads "{? = call proc(?, ?)}". The first '?' is the return
        // value, bound as an INTEGER OUT parameter, so it goes into list before the procedure's
        // own parameters.
        StringBuilder sql = new StringBuilder(returncode ? "{? = call " : "{call ").append(procedure).append('(');
        if (returncode)
            list.add(null, Types.INTEGER, -1, false, true);
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            int type = ((Integer) p[1]).intValue();
            list.add(SqlImpl.toSqlValue(p[0], type), type, ((Integer) p[2]).intValue(), ((Boolean) p[3]).booleanValue(),
                    ((Boolean) p[4]).booleanValue());
            // One '?' per cfprocparam, in the order they were added. With no parameters the call
            // is "{call proc()}".
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(")}");
        // the result sets asked for, by ascending 0-based position
        int[] rsets = results.stream().mapToInt(r -> ((Integer) r[1]).intValue() - 1).distinct().sorted().toArray();

        long start = System.currentTimeMillis();
        QueryTable table = (QueryTable) call(dss, sql.toString(), list, rsets);
        Struct res = new Struct();
        res.put("EXECUTIONTIME", Long.valueOf(System.currentTimeMillis() - start));
        // list positions start at 1. With returncode, position 1 holds the status and the first
        // parameter is at 2; otherwise the first parameter is at 1.
        int first = returncode ? 2 : 1;
        if (returncode)
            res.put("STATUSCODE", list.getValue(1));
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            // Only OUT or INOUT parameters that name a variable are copied back.
            if (((Boolean) p[4]).booleanValue() && p[5] != null)
                pageContext.setAttribute((String) p[5], list.getValue(first + i));
        }
        // The n-th returned table answers rsets[n], so the tables must come back in the sorted
        // order. The walk stops when the tables run out, and later results stay unset. Every
        // cfprocresult that asks for the same set gets the same table.
        for (int n = 0; n < rsets.length && table != null; n++, table = table.getNextTable()) {
            for (int i = 0; i < results.size(); i++) {
                if (((Integer) results.get(i)[1]).intValue() - 1 == rsets[n])
                    pageContext.setAttribute((String) results.get(i)[0], table);
            }
        }
        pageContext.setAttribute(result == null ? "cfstoredproc" : result, res);
        return EVAL_PAGE;
    }

    /** Runs the call on the datasource, or on the connection of the enclosing transaction. */
    private Object call(DataSourceService dss, String sql, ParameterList list, int[] rsets) {
        Connection con = null;
        TransactionTag tx = TransactionTag.getCurrent();
        try {
            DataSource ds = dss.getDatasource(datasource);
            if (ds == null)
                throw new QueryTag.DatasourceNotFoundException(datasource);
            if (dss.disableConnection(datasource))
                throw new QueryTag.DatasourceDisabledException(datasource);
            // Inside a cftransaction the call uses that transaction's connection, which enforces
            // its single datasource.
            con = tx != null ? tx.getConnection(datasource, ds, null, null) : ds.getConnection();
            return dss.executeCall(con, sql, list, null, null, null, rsets, datasource, null);
        } catch (SQLException e) {
            // A SQLException becomes a QueryException that carries the generated call text.
            throw new QueryTag.QueryException(e, sql);
        } finally {
            // Only a connection opened here is closed. The transaction's connection stays open for
            // the rest of its body.
            if (tx == null && con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    public void release() {
        procedure = datasource = result = null;
        returncode = false;
        params = new ArrayList<Object[]>();
        results = new ArrayList<Object[]>();
        bodyContent = null;
    }

    /** A cfprocparam or cfprocresult that is not inside a cfstoredproc. */
    public static class OutsideStoredProcException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public OutsideStoredProcException(String tag) {
            msg = "The tag " + tag + " must be inside a cfstoredproc tag.";
        }
    }
}
