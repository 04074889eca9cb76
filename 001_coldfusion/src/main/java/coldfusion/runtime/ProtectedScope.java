package coldfusion.runtime;

/**
 * Marks a scope shared beyond one request (such as session or application); such a scope is
 * copied before it is handed out of the engine.
 */
public interface ProtectedScope {
}
