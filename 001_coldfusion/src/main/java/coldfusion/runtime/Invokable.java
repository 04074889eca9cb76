package coldfusion.runtime;

/**
 * Marks an object whose methods CFML code calls (IsObject is true for it).
 */
public interface Invokable {
}
