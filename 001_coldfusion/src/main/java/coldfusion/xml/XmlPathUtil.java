package coldfusion.xml;

import coldfusion.filter.FusionContext;

import java.io.File;

/**
 * Paths that relative XML and style sheet files are resolved against.
 */
public class XmlPathUtil {

    /** The folder of the template that runs, or null outside a request. */
    public static String getTemplatePathBaseDir() {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null || fc.getPagePath() == null) {
            return null;
        }
        return new File(fc.getPagePath()).getAbsoluteFile().getParent();
    }
}
