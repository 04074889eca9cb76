package coldfusion.tagext.sql;

import coldfusion.tagext.GenericTag;

/**
 * The cftransaction tag and the transaction functions.
 */
public class TransactionTag extends GenericTag {

    /** The transaction tag that encloses the current code, or null. */
    public static TransactionTag getCurrent() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Runs action (COMMIT, ROLLBACK, SETSAVEPOINT) on the current transaction, at savepoint if given. */
    public static void callScriptMethod(String action, String savepoint) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getDatasource() {
        throw new UnsupportedOperationException("not written yet");
    }
}
