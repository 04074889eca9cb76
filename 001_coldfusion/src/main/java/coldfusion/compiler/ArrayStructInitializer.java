package coldfusion.compiler;

import java.util.List;

/** An implicit array ([...]) or struct ({...}) initializer. */
public abstract class ArrayStructInitializer extends Node {

    public ArrayStructInitializer(int id) {
        super(id);
    }

    public List getInitializers() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True for an initializer that still has to be split out into its own assignment. */
    public boolean isSynthetic() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSynthetic(boolean synthetic) {
        throw new UnsupportedOperationException("not written yet");
    }
}
