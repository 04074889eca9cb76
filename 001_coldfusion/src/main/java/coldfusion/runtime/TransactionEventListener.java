package coldfusion.runtime;

/**
 * Told of each cftransaction's steps.
 */
public interface TransactionEventListener {

    void beforeTransactionBegin();

    void afterTransactionBegin();

    void onCommit();

    void onRollback();

    /**
     * Called for a rollback to the savepoint of that name.
     */
    void onRollback(String savePointName);

    void onSetSavePoint(String name);

    void afterTransactionCompletion();
}
