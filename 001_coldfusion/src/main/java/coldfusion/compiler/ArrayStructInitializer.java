package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** An implicit array ([...]) or struct ({...}) initializer; an expression of its own. */
public abstract class ArrayStructInitializer extends ExprNode {
    private boolean synthetic;

    public ArrayStructInitializer(int id) {
        super(id);
    }

    /** The children: the elements, or the entries of a struct. */
    public List getInitializers() {
        // A fresh list on each call; changing it leaves the children as they are.
        List result = new ArrayList();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            result.add(jjtGetChild(i));
        }
        return result;
    }

    /** True for an initializer that still has to be split out into its own assignment. */
    public boolean isSynthetic() {
        return synthetic;
    }

    /**
     * Once this is set, the initializer is taken as still to be split out into its own assignment.
     */
    public void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }
}
