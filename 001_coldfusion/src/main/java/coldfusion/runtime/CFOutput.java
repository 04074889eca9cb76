package coldfusion.runtime;

/**
 * A page writer that knows whether it is inside cfoutput; WriteOutput switches the mode on around
 * its print and off again after it.
 */
public interface CFOutput {
    void cfoutput(boolean on);
}
