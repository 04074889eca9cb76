package coldfusion.tagext.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.sql.DataSource;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.TransactionEventListener;
import coldfusion.tagext.GenericTag;

/**
 * The cftransaction tag and the transaction functions. A begin transaction (the default action)
 * runs its body's queries on one connection of one datasource without auto-commit, commits when
 * the body ends and rolls back when it fails. Inside it, the actions commit, rollback and
 * setsavepoint (and the functions TransactionCommit, TransactionRollback and
 * TransactionSetSavepoint) act on that connection. A begin inside a begin joins the outer one.
 */
public class TransactionTag extends GenericTag implements TryCatchFinally {

    /**
     * One transaction per thread. The outermost begin sets it, and its doFinally removes it.
     */
    private static final ThreadLocal<TransactionTag> current = new ThreadLocal<TransactionTag>();

    private String action = "begin";
    private String isolation;
    private String savepoint;
    private boolean nested;
    private String datasource;

    /** This tag opened the transaction (a begin not inside another). */
    private boolean owner;
    private Connection con;
    private String conDatasource;
    private final Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();

    /** The transaction tag that encloses the current code, or null. */
    public static TransactionTag getCurrent() {
        return current.get();
    }

    /** Runs action (COMMIT, ROLLBACK, SETSAVEPOINT) on the current transaction, at savepoint if given. */
    public static void callScriptMethod(String action, String savepoint) {
        // The action is lower-cased, so "COMMIT" and "commit" both work.
        TransactionTag t = getCurrent();
        if (t == null)
            throw new NotInTransactionException(action);
        t.perform(action.toLowerCase(), savepoint);
    }

    /** The datasource the transaction names, or the one its first query used. */
    public String getDatasource() {
        return datasource != null ? datasource : conDatasource;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setIsolation(String isolation) {
        this.isolation = isolation;
    }

    public void setSavepoint(String savepoint) {
        this.savepoint = savepoint;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public int doStartTag() throws JspException {
        String act = action == null ? "begin" : action.toLowerCase();
        if (act.equals("begin")) {
            // A begin inside another does not take ownership. It never commits, rolls back or
            // closes, so its queries run in the outer transaction.
            owner = getCurrent() == null;
            if (owner) {
                // Listeners hear beforeTransactionBegin before this tag becomes current, and
                // afterTransactionBegin after.
                fire("beforeTransactionBegin", null);
                current.set(this);
                fire("afterTransactionBegin", null);
            }
            return EVAL_BODY_INCLUDE;
        }
        // Other actions work on the current transaction, not on this tag, which has no connection
        // of its own.
        TransactionTag t = getCurrent();
        if (t == null)
            throw new NotInTransactionException(act);
        t.perform(act, savepoint);
        return SKIP_BODY;
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    /** The end of a begin transaction commits what its body did. */
    public int doEndTag() throws JspException {
        // onCommit fires before the commit, even when no query ever opened a connection.
        if (owner)
            fire("onCommit", null);
        if (owner && con != null) {
            try {
                con.commit();
            } catch (SQLException e) {
                throw new DatabaseException(e);
            }
        }
        return EVAL_PAGE;
    }

    /** A failure inside a begin transaction rolls it back; the failure goes on. */
    public void doCatch(Throwable t) throws Throwable {
        if (owner)
            fire("onRollback", null);
        // Errors from the rollback are dropped so that they cannot replace the failure, which is
        // rethrown below.
        if (owner && con != null) {
            try {
                con.rollback();
            } catch (SQLException ignore) {
            }
        }
        throw t;
    }

    public void doFinally() {
        // Only the owner cleans up. A joined begin leaves the connection and the thread's
        // transaction to the outer tag.
        if (!owner)
            return;
        try {
            if (con != null) {
                // Auto-commit is turned back on before close, so the connection is handed back in
                // its usual mode.
                con.setAutoCommit(true);
                con.close();
            }
        } catch (SQLException ignore) {
        } finally {
            // These run even when closing fails, so the thread never keeps a finished transaction
            // and the tag can be used again. afterTransactionCompletion fires last, after current
            // is cleared.
            con = null;
            savepoints.clear();
            current.remove();
            owner = false;
            fire("afterTransactionCompletion", null);
        }
    }

    /**
     * Tells the transaction listeners (the ORM) of a step of this transaction: before it begins,
     * after, before a commit or a rollback (to a savepoint when named), at a savepoint, after it ends.
     */
    private static void fire(String event, String savepoint) {
        // Event names are matched in order. onRollback uses the savepoint form only when a
        // savepoint is given. Any name not matched calls afterTransactionCompletion.
        for (Object o : EventListeners.getTransactionEventListeners()) {
            TransactionEventListener l = (TransactionEventListener) o;
            if (event.equals("beforeTransactionBegin"))
                l.beforeTransactionBegin();
            else if (event.equals("afterTransactionBegin"))
                l.afterTransactionBegin();
            else if (event.equals("onCommit"))
                l.onCommit();
            else if (event.equals("onRollback") && savepoint == null)
                l.onRollback();
            else if (event.equals("onRollback"))
                l.onRollback(savepoint);
            else if (event.equals("onSetSavePoint"))
                l.onSetSavePoint(savepoint);
            else
                l.afterTransactionCompletion();
        }
    }

    public void release() {
        // Only the attributes are reset here. con, owner and savepoints are reset by doFinally.
        action = "begin";
        isolation = savepoint = datasource = conDatasource = null;
        nested = false;
    }

    /**
     * The transaction's connection, opened without auto-commit (at the tag's isolation level) by
     * the first query; every query of the transaction must use the same datasource.
     */
    public Connection getConnection(String dsn, DataSource ds, String username, String password) throws SQLException {
        // The first query fixes the connection's datasource. Later queries must name the same one,
        // compared without regard to case, whether or not the tag named it.
        if (con == null) {
            if (datasource != null && !datasource.equalsIgnoreCase(dsn))
                throw new DatasourceMismatchException(datasource, dsn);
            con = username != null ? ds.getConnection(username, password) : ds.getConnection();
            con.setAutoCommit(false);
            // An isolation level, when given, is set as the connection opens, before any statement
            // runs. Without one, the driver's default stays.
            int level = isolationLevel(isolation);
            if (level != -1)
                con.setTransactionIsolation(level);
            conDatasource = dsn;
        } else if (!conDatasource.equalsIgnoreCase(dsn)) {
            throw new DatasourceMismatchException(conDatasource, dsn);
        }
        return con;
    }

    private static int isolationLevel(String isolation) {
        if (isolation == null)
            return -1;
        String i = isolation.toLowerCase();
        if (i.equals("read_uncommitted"))
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        if (i.equals("read_committed"))
            return Connection.TRANSACTION_READ_COMMITTED;
        if (i.equals("repeatable_read"))
            return Connection.TRANSACTION_REPEATABLE_READ;
        if (i.equals("serializable"))
            return Connection.TRANSACTION_SERIALIZABLE;
        // Any value other than the four names, in any case, is an error. It is raised only when
        // the first query opens the connection.
        throw new InvalidIsolationException(isolation);
    }

    /** Commit, rollback (to a savepoint when named) or setsavepoint on this transaction. */
    private void perform(String act, String sp) {
        try {
            if (act.equals("commit")) {
                // Listeners hear of a commit even before the first query, when there is no
                // connection to commit.
                fire("onCommit", null);
                if (con != null)
                    con.commit();
            } else if (act.equals("rollback")) {
                fire("onRollback", sp);
                if (sp != null) {
                    // A named savepoint must have been set earlier in this transaction.
                    if (!savepoints.containsKey(sp))
                        throw new UnknownSavepointException(sp);
                    Savepoint s = savepoints.get(sp);
                    // A savepoint set before any query is stored as null, so rolling back to it
                    // rolls back the whole transaction.
                    if (con != null && s != null)
                        con.rollback(s);
                    else if (con != null)
                        con.rollback();
                } else if (con != null) {
                    con.rollback();
                }
            } else if (act.equals("setsavepoint")) {
                fire("onSetSavePoint", sp);
                // Before the first query there is no connection, so the name is kept with null and
                // a later rollback to it is still accepted. Setting the same name again replaces
                // the earlier savepoint.
                savepoints.put(sp, con == null ? null : con.setSavepoint(sp));
            } else {
                throw new InvalidActionException(act);
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    /** A transaction action outside a begin transaction. */
    public static class NotInTransactionException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public NotInTransactionException(String action) {
            msg = "The transaction action " + action + " is used outside a transaction.";
        }
    }

    public static class DatasourceMismatchException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public DatasourceMismatchException(String transactionDsn, String queryDsn) {
            msg = "The transaction uses the datasource " + transactionDsn + "; a query in it cannot use " + queryDsn + ".";
        }
    }

    public static class InvalidIsolationException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidIsolationException(String isolation) {
            msg = "The isolation level " + isolation + " is invalid.";
        }
    }

    public static class UnknownSavepointException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public UnknownSavepointException(String savepoint) {
            msg = "The transaction has no savepoint " + savepoint + ".";
        }
    }

    public static class InvalidActionException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidActionException(String action) {
            msg = "The transaction action " + action + " is invalid.";
        }
    }
}
