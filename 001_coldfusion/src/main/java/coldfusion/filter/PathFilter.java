package coldfusion.filter;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Finds the template of the request's path: the page path becomes the context's, or a missing
 * template ends the request with FileNotFoundException.
 */
public class PathFilter extends FusionFilter {

    private final String pagePath;

    public PathFilter(FusionFilter next, String pagePath) {
        super(next);
        this.pagePath = pagePath;
    }

    public void invoke(FusionContext context) throws Throwable {
        File template = new File(pagePath);
        // False both for a directory and for a missing file.
        if (!template.isFile()) {
            throw new FileNotFoundException(pagePath);
        }
        // The canonical path resolves ".." and links, so later filters and relative paths use the
        // real folder.
        context.setPagePath(template.getCanonicalPath());
        // next must be set; PathFilter is never the end of the chain.
        next.invoke(context);
    }
}
