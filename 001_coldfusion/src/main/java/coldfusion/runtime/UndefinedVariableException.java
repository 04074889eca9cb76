package coldfusion.runtime;

/**
 * A variable that is read is not defined.
 */
public class UndefinedVariableException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    /** The name of the variable, as written. */
    public String name;

    /**
     * Leaves name null and msg unset.
     */
    public UndefinedVariableException() {
    }

    public UndefinedVariableException(String name) {
        this.name = name;
        msg = "Variable " + name + " is undefined.";
    }
}
