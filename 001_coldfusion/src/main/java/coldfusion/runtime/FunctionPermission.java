package coldfusion.runtime;

import java.security.BasicPermission;

/**
 * Permission to call a built-in function, named by the function's lower-case name.
 */
public class FunctionPermission extends BasicPermission {
    private static final long serialVersionUID = 1L;

    /**
     * BasicPermission also accepts "*" as a name that implies every function.
     */
    public FunctionPermission(String name) {
        super(name);
    }
}
