package coldfusion.runtime.java;

/**
 * The member-function mapping of structs.
 */
public class StructHandleMapper extends AbstractMethodHandleMapper {

    protected String getTypePrefix() {
        // Matched ignoring case, so StructFilter and structFilter both give filter.
        return "Struct";
    }
}
