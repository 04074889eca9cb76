package coldfusion.runtime.java;

/**
 * Maps the built-in functions of one CFML type to the member functions that call them (for
 * example StructFilter to the struct member function filter), so that errors name the form used.
 */
public abstract class AbstractMethodHandleMapper {

    /** The word the type's built-in functions start with, such as "Struct". */
    protected abstract String getTypePrefix();

    /**
     * The member-function name for the built-in function cfFunctionName: the name without the
     * type's prefix, starting lower-case (StructFilter gives filter); other names as given.
     */
    public String getMemberFuncForCFFunc(String cfFunctionName) {
        String prefix = getTypePrefix();
        // The name must be longer than the prefix, so rest has a first character; "Struct" alone
        // comes back as given. The prefix matches in any case, so structFilter also gives filter.
        if (cfFunctionName.length() > prefix.length()
                && cfFunctionName.regionMatches(true, 0, prefix, 0, prefix.length())) {
            String rest = cfFunctionName.substring(prefix.length());
            return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
        }
        return cfFunctionName;
    }
}
