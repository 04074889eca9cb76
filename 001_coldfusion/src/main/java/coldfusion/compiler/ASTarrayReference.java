package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** An element of an array: stem[index]... */
public class ASTarrayReference extends VariableReference {
    public List indices = new ArrayList();

    public ASTarrayReference(int id) {
        super(id);
    }
}
