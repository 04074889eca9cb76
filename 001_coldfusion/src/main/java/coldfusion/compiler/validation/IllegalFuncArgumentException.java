package coldfusion.compiler.validation;

import coldfusion.runtime.ExpressionException;

/**
 * A built-in function argument of the right type but a value the function refuses.
 */
public class IllegalFuncArgumentException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String functionName;
    /**
     * This is the refused argument's value, held as text.
     */
    public String value;
    public int argumentIndex;
    public Class argumentType;

    /**
     * The fields are public and set only here, and this class builds no message from them.
     */
    public IllegalFuncArgumentException(String functionName, String value, int argumentIndex, Class argumentType) {
        this.functionName = functionName;
        this.value = value;
        this.argumentIndex = argumentIndex;
        this.argumentType = argumentType;
    }
}
