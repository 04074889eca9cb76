package coldfusion.runtime;

/**
 * A function expression: a UDF that keeps the scopes it was defined in.
 */
public class Closure extends UDFMethod {
}
