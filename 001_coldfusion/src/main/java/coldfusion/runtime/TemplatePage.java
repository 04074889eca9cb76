package coldfusion.runtime;

import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TemplateCache;
import coldfusion.filter.FusionContext;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page of a template: its body is the template's analysed tree, walked by the evaluator.
 */
public class TemplatePage extends CFPage {

    private final EvaluateFunction body;

    public TemplatePage(String pagePath, EvaluateFunction body) {
        this.pagePath = pagePath;
        this.body = body;
    }

    /** Makes path the running template's (cfinclude); returns the one it replaces. */
    public String setCurrentPath(String path) {
        String previous = pagePath;
        pagePath = path;
        return previous;
    }

    /** Runs the template's body in pageContext; cfabort ends it quietly. */
    public void runPage(NeoPageContext pageContext) {
        this.pageContext = pageContext;
        pageContext.setPage(this);
        try {
            body.evaluate(this, null);
        } catch (AbortException abort) {
            // the page ends here
        }
    }

    /**
     * Serves a request with the template file: sets up the thread's FusionContext and the page
     * context over request and response, runs the template (compiled once per modification) and
     * sends its output.
     */
    public static void run(File template, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ParseException {
        FusionContext previous = FusionContext.setCurrent(new FusionContext());
        NeoPageContext pc = new NeoPageContext();
        try {
            pc.initialize(null, request, response, null, false, 8192, true);
            FusionContext.getCurrent().setPagePath(template.getCanonicalPath());
            TemplatePage page = new TemplatePage(template.getCanonicalPath(), TemplateCache.get(template));
            page.runPage(pc);
        } finally {
            pc.release();
            FusionContext.setCurrent(previous);
        }
    }
}
