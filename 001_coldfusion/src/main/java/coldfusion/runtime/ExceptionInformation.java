package coldfusion.runtime;

/**
 * The tag context of an exception: one entry (a map of TEMPLATE, TYPE, LINE, COLUMN...) per
 * frame, innermost first.
 */
public class ExceptionInformation extends Array {
    private static final long serialVersionUID = 1L;

    /**
     * The exception whose tag context this array holds.
     */
    private final Throwable throwable;

    public ExceptionInformation(Throwable t) {
        this.throwable = t;
    }
}
