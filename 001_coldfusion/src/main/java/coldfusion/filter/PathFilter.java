package coldfusion.filter;

/**
 * Finds the template of the request's path.
 */
public class PathFilter extends FusionFilter {

    private final String pagePath;

    public PathFilter(FusionFilter next, String pagePath) {
        super(next);
        this.pagePath = pagePath;
    }

    public void invoke(FusionContext context) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }
}
