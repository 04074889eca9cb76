package coldfusion.bytecode;

/**
 * Types the compiled code works with.
 */
public class JavaAssembler {
    /** The type numbers are computed in. */
    public static final Class doubleClass = double.class;
}
