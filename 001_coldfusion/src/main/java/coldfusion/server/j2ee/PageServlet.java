package coldfusion.server.j2ee;

import coldfusion.compiler.ParseException;
import coldfusion.filter.EndFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.PathFilter;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page servlet (*.cfm, *.cfc): sets up the thread's FusionContext and page context, fills the
 * form scope from the request's body, runs the filter chain (PathFilter, then EndFilter) on the
 * template under the web root and sends its output. A missing template gives 404; a CFML error gives status 500 and the error page in place
 * of the page's output (after it, when cfflush already sent part of it).
 */
public class PageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = getServletContext().getRealPath(request.getServletPath());
        // A false answer turns the request away with 503 before any context is set up.
        if (!RequestMonitorEventProcessor.onRequestStart(request.getRequestURI(), path)) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
        long start = System.currentTimeMillis();
        // setCurrent returns the thread's previous context. It is restored in finally, so a pooled
        // thread does not keep this request's context.
        FusionContext previous = FusionContext.setCurrent(new FusionContext());
        NeoPageContext pageContext = new NeoPageContext();
        Throwable error = null;
        String application = null;
        try {
            pageContext.initialize(this, request, response, null, false, 8192, true);
            FusionContext context = FusionContext.getCurrent();
            context.fillFormScope();
            new PathFilter(new EndFilter(), path).invoke(context);
            // Client variables are persisted before the page context is released.
            ServiceFactory.getClientScopeService().PersistClientVariablesForRequest();
            pageContext.release();
        } catch (Throwable t) {
            // Everything thrown is kept and answered only after the cleanup in finally.
            error = t;
        } finally {
            // uploaded files not moved away by the page go with the request
            if (FusionContext.getCurrent().formScope != null) {
                FusionContext.getCurrent().formScope.clear();
            }
            // the application names the error's log lines, as cflog names it
            application = FusionContext.getCurrent().getApplicationName();
            application = application == null ? null : application.toUpperCase();
            FusionContext.setCurrent(previous);
            RequestMonitorEventProcessor.onRequestEnd(error);
            // Without a metrics service the hit is not counted, and the request goes on.
            try {
                // The elapsed time in milliseconds, narrowed to int.
                ServiceFactory.getMetricsService().updateMetric("PageHits", (int) (System.currentTimeMillis() - start));
            } catch (ServiceFactory.ServiceNotAvailableException ignore) {
            }
        }
        // A missing template drops any buffered output and answers 404 with the URI.
        if (error instanceof FileNotFoundException) {
            response.reset();
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
        } else if (error != null) {
            errorPage(error, path, application, response);
        }
    }

    /**
     * Status 500 (unless output was already sent) and the error's message, detail, template and line;
     * the error is logged with the application the page ran in.
     */
    private void errorPage(Throwable error, String path, String application, HttpServletResponse response) throws IOException {
        // An exception without a message shows its toString, which starts with the class name.
        String message = error.getMessage() == null ? error.toString() : error.getMessage();
        String detail = error instanceof NeoException ? ((NeoException) error).getDetail() : "";
        String template = path;
        // -1 means no line is known, and the page then leaves out the line part.
        int line = -1;
        String source = null;
        if (error instanceof ParseException && ((ParseException) error)._getPageFile() != null) {
            ParseException pe = (ParseException) error;
            line = pe.getLine();
            // The template comes from the first tag-context entry.
            template = (String) ((Map) pe.getTagContext().get(0)).get("TEMPLATE");
            source = pe.snippet;
        } else if (error instanceof NeoException && ((NeoException) error).line > 0) {
            template = ((NeoException) error).template;
            line = ((NeoException) error).line;
        }
        CFLogs.APPLICATION_LOG.applog(LogService.PRIORITY_ERROR, application, message, error);
        // Once output is committed, the status stays as sent and the error is appended after the
        // page's output.
        if (!response.isCommitted()) {
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
        }
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Error</title></head><body>");
        out.println("<h1>" + escape(message) + "</h1>");
        if (detail != null && detail.length() > 0) {
            out.println("<p>" + escape(detail) + "</p>");
        }
        out.println("<p>The error occurred in " + escape(template) + (line > 0 ? ": line " + line : "") + "</p>");
        if (source != null) {
            out.println("<pre>" + escape(source) + "</pre>");
        }
        out.println("</body></html>");
        out.flush();
    }

    private static String escape(String s) {
        // "&" goes first, so the entities added afterwards are not escaped again: "<a&b>" becomes
        // "&lt;a&amp;b&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
