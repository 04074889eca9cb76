package coldfusion.filter;

import coldfusion.compiler.TemplateCache;
import coldfusion.runtime.TemplatePage;

import java.io.File;

/**
 * The end of the filter chain: compiles the template found (through the template cache) and
 * runs it in the context's page context.
 */
public class EndFilter extends FusionFilter {

    public EndFilter() {
    }

    public void invoke(FusionContext context) throws Throwable {
        String path = context.getPagePath();
        // Does not call next: nothing runs after the page.
        new TemplatePage(path, TemplateCache.get(new File(path))).runPage(context.pageContext);
    }
}
