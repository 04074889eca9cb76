package coldfusion.compiler;

/** A "var" declaration in a function. */
public class ASTvariableDefinition extends Node {

    public ASTvariableDefinition(int id) {
        super(id);
    }

    /** Registers the declared names as locals of the enclosing function. */
    public void register() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True if a tag of this name encloses this node. */
    public boolean hasAncestor(String tagName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A local variable declared twice, or with the name of the catch variable. */
    public static class CannotRedefineException extends ParseException {
        public String varName;

        public CannotRedefineException(String varName) {
            this.varName = varName;
        }
    }
}
