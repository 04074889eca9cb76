package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of an array or a key of a struct given in brackets: stem[index][index2]... The stem
 * is the named attribute STEM; the index expressions are in indices and are also the named
 * attributes INDEX0, INDEX1... (not children).
 */
public class ASTarrayReference extends VariableReference {
    public List indices = new ArrayList();

    public ASTarrayReference(int id) {
        super(id);
    }

    public void addIndex(ExprNode index) {
        // The name uses the count before adding, so the first index is INDEX0 and the second
        // INDEX1.
        setNamedAttribute("INDEX" + indices.size(), index);
        indices.add(index);
        index.jjtSetParent(this);
    }
}
