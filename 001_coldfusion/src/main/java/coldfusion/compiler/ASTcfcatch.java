package coldfusion.compiler;

/** A cfcatch tag or a script catch block. */
public class ASTcfcatch extends Node {

    public ASTcfcatch(int id) {
        super(id);
    }

    /** The name of the variable that holds the caught exception. */
    public String getVarname() {
        throw new UnsupportedOperationException("not written yet");
    }
}
