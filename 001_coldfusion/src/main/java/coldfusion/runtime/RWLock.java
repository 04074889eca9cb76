package coldfusion.runtime;

/**
 * The lock object a cflock with neither NAME nor SCOPE gets: the compiler makes one static
 * instance of this class per such tag.
 */
public class RWLock {
}
