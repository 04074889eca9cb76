package coldfusion.compiler;

/** A list of nodes, such as a tag's attributes. */
public class ASTexprlist extends Node {

    public ASTexprlist(int id) {
        super(id);
    }
}
