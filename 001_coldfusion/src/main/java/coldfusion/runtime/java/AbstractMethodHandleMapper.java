package coldfusion.runtime.java;

/**
 * Maps the built-in functions of one CFML type to the member functions that call them (for
 * example StructFilter to the struct member function filter), so that errors name the form used.
 */
public abstract class AbstractMethodHandleMapper {

    /** The member-function name for the built-in function cfFunctionName. */
    public String getMemberFuncForCFFunc(String cfFunctionName) {
        throw new UnsupportedOperationException("not written yet");
    }
}
