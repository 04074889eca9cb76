package coldfusion.tagext;

/**
 * Marks a tag whose body the compiler wraps into a generated function that the tag calls.
 */
public interface FunctionGeneratorTag {
}
