package coldfusion.runtime;

/**
 * Marks an object whose methods CFML code calls by name (IsObject is true for it).
 */
public interface NamedInvokable {
}
