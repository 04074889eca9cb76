package coldfusion.filter;

/**
 * One link of the request's filter chain; each filter does its part and passes on to the next.
 */
public abstract class FusionFilter {

    /** The filter that runs after this one; null at the end of the chain. */
    protected FusionFilter next;

    protected FusionFilter() {
    }

    protected FusionFilter(FusionFilter next) {
        this.next = next;
    }

    /**
     * An implementation continues the chain with next.invoke(context); not calling it ends the
     * request there.
     */
    public abstract void invoke(FusionContext context) throws Throwable;
}
