package coldfusion.compiler;

/** A cfswitch tag or a script switch statement. */
public class ASTcfswitch extends Node {
    /** True for the tag, false for the script statement. */
    public boolean isCFSWITCH;

    public ASTcfswitch(int id) {
        super(id);
    }
}
