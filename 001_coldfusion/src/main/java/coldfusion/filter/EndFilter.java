package coldfusion.filter;

/**
 * The end of the filter chain: compiles the template found and runs it.
 */
public class EndFilter extends FusionFilter {

    public EndFilter() {
    }

    public void invoke(FusionContext context) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }
}
