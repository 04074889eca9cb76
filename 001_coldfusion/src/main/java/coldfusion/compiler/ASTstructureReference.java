package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** Keys of a structure: stem.key1.key2...; the stem is the named attribute STEM. */
public class ASTstructureReference extends VariableReference {
    /** True when the reference is assigned to. */
    public boolean isLHS;

    private final List keys = new ArrayList();

    public ASTstructureReference(int id) {
        super(id);
    }

    /**
     * Keys keep their order: stem.a.b gives a, then b.
     */
    public void addKey(String key) {
        keys.add(key);
    }

    public String[] getStructureKeys() {
        // A new array on each call; changing it leaves the keys as they are.
        return (String[]) keys.toArray(new String[keys.size()]);
    }
}
