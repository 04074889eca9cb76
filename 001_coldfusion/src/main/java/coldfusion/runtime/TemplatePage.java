package coldfusion.runtime;

import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TemplateCache;
import coldfusion.filter.FusionContext;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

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

    /**
     * Runs the template's body in pageContext; cfabort ends it quietly. With sandbox security on
     * (and a JVM security manager) the body runs with the permissions of the template's location
     * only, which the sandbox policy gives it. When the template's folder or one above it (up to
     * the web root) holds an Application.cfc, its settings connect the application (see
     * AppHelper.connectApplicationComponent), then its onRequestStart (false ends the request),
     * onRequest (run instead of the page), onRequestEnd and onError run around it. The request
     * listeners are told of the start and the end.
     */
    public void runPage(NeoPageContext pageContext) {
        // Set before anything runs, so the body and the Application.cfc events see this request's
        // context.
        this.pageContext = pageContext;
        pageContext.setPage(this);
        Throwable error = null;
        EventListeners.fireRequestStart();
        try {
            File appFile = applicationFile(pageContext);
            if (appFile == null) {
                runBody();
                return;
            }
            TemplateProxy app = TemplateProxyFactory.resolveFile(pageContext, appFile);
            // Makes this page current again after Application.cfc was resolved, so the events and
            // the body run with it.
            pageContext.setPage(this);
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            // With no servlet path the target is "/" plus the file name, e.g. "/index.cfm".
            String target = request.getServletPath() == null || request.getServletPath().isEmpty()
                    ? "/" + new File(pagePath).getName() : request.getServletPath();
            // Names the stage in progress, passed to onError; it starts as onApplicationStart
            // because connecting the application comes first.
            String event = "onApplicationStart";
            try {
                AppHelper.connectApplicationComponent(pageContext, app);
                event = "onRequestStart";
                Object go = app.resolveMethod(event) == null ? null : app.invoke(event, new Object[] { target }, pageContext);
                // Only an explicit false ends the request; no method or a null result goes on.
                if (go != null && !Cast._boolean(go)) {
                    return;
                }
                event = "onRequest";
                if (app.resolveMethod(event) != null) {
                    app.invoke(event, new Object[] { target }, pageContext);
                } else {
                    runBody();
                }
                event = "onRequestEnd";
                if (app.resolveMethod(event) != null) {
                    app.invoke(event, new Object[] { target }, pageContext);
                }
            } catch (AbortException abort) {
                // the request ends here
            } catch (Throwable t) {
                if (app.resolveMethod("onError") == null) {
                    // Without onError the error goes to the outer catch, which records it for the
                    // listeners and rethrows.
                    throw t;
                }
                // An error thrown by onError itself also goes to the outer catch.
                app.invoke("onError", new Object[] { coldfusion.compiler.ExceptionTypes.describe(t), event }, pageContext);
            }
        } catch (Throwable t) {
            error = t;
            // Rethrows checked throwables unwrapped; the compiler sees only a RuntimeException.
            throw TemplatePage.<RuntimeException>rethrow(t);
        } finally {
            // Runs on every path, including an early return, so the listeners always hear of the
            // end, with the error or null.
            pageContext.setPage(this);
            EventListeners.fireRequestEnd(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private void runBody() {
        try {
            SecurityService security = ServiceFactory.getSecurityService();
            if (security != null && security.isSandboxSecurityEnabled() && security.isJvmSecurityEnabled()) {
                // Code source is the template file with no permissions of its own, so the sandbox
                // policy for that location decides them.
                ProtectionDomain template = new ProtectionDomain(new CodeSource(new File(pagePath).toURI().toURL(),
                        (Certificate[]) null), null, getClass().getClassLoader(), null);
                // A context holding only the template's domain: permission checks in the body see
                // just that domain.
                AccessController.doPrivileged((PrivilegedAction<Object>) () -> body.evaluate(this, null),
                        new AccessControlContext(new ProtectionDomain[] { template }));
            } else {
                body.evaluate(this, null);
            }
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (AbortException abort) {
            // the page ends here
        }
    }

    /** The Application.cfc of the page's folder or the nearest folder above it within the web root. */
    private File applicationFile(NeoPageContext pageContext) {
        String root = pageContext.getServletContext() == null ? null : pageContext.getServletContext().getRealPath("/");
        File rootDir = root == null ? null : new File(root).getAbsoluteFile();
        for (File dir = new File(pagePath).getParentFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "Application.cfc");
            if (f.isFile()) {
                return f;
            }
            // Stops at the web root, at a folder outside it, or after the page's own folder when
            // the root is unknown.
            if (rootDir == null || !dir.toPath().startsWith(rootDir.toPath()) || dir.equals(rootDir)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Serves a request with the template file: sets up the thread's FusionContext and the page
     * context over request and response, runs the template (compiled once per modification) and
     * sends its output.
     */
    public static void run(File template, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ParseException {
        // The previous context is restored in finally, so the thread gets it back even when the
        // page fails.
        FusionContext previous = FusionContext.setCurrent(new FusionContext());
        NeoPageContext pc = new NeoPageContext();
        try {
            // No session, an 8 KB buffer and auto-flush, in PageContext.initialize's argument
            // order.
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
