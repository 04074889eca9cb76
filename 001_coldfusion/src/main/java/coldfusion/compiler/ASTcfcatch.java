package coldfusion.compiler;

/**
 * A cfcatch tag or a script catch block: the exception type it takes ("any" by default), the
 * variable that holds the exception ("cfcatch" for the tag) and its statements as children.
 */
public class ASTcfcatch extends Node {
    /**
     * Null until setVarname is called.
     */
    private String varname;
    /**
     * A catch whose type is never set takes every exception.
     */
    private String exceptionType = "any";

    public ASTcfcatch(int id) {
        super(id);
    }

    /** The name of the variable that holds the caught exception. */
    public String getVarname() {
        return varname;
    }

    public void setVarname(String name) {
        varname = name;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String type) {
        exceptionType = type;
    }
}
