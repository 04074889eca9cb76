package coldfusion.runtime;

import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.tagext.GenericTag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page context of a CFML request: the JSP page context plus the engine's own lookups (the
 * symbol table, the variables scope, the request's FusionContext).
 *
 * The attribute methods act on CFML variables: a name is a dotted path ("form.x", "a.b.c") whose
 * first part is a scope name or a variable searched in the scopes in order (variables, cgi, url,
 * form); setting a path makes the structs it passes through.
 */
public class NeoPageContext extends PageContext implements Cloneable {

    /**
     * The SERVER scope, one for every request and application: os (name, arch, version) and the
     * server's own name and version (coldfusion: productname, productversion, of server.properties).
     */
    private static final LocalScope SERVER = new LocalScope();

    static {
        // Built once when the class loads and shared by every request, so a change made by one
        // request is seen by all.
        Struct os = new Struct();
        os.put("name", System.getProperty("os.name"));
        os.put("arch", System.getProperty("os.arch"));
        os.put("version", System.getProperty("os.version"));
        SERVER.put("os", os);
        Struct server = new Struct();
        // server.properties must sit beside this class. Without it the stream is null,
        // Properties.load throws, and the class fails to initialize.
        try (java.io.InputStream in = NeoPageContext.class.getResourceAsStream("server.properties")) {
            java.util.Properties p = new java.util.Properties();
            p.load(in);
            server.putAll(p);
        } catch (IOException e) {
            // A read failure stops the class from loading, so no request ever runs without the
            // SERVER scope.
            throw new IllegalStateException(e);
        }
        SERVER.put("coldfusion", server);
    }

    /** The scopes an unscoped name is searched in, in order. */
    private static final String[] SEARCH_ORDER = { "VARIABLES", "CGI", "URL", "FORM" };

    private Servlet servlet;
    private ServletRequest request;
    private ServletResponse response;
    private ServletContext application;
    private FusionContext fusionContext;
    private Object page;
    private CFOutput baseOut;
    private JspWriter out;
    private final List outStack = new ArrayList();
    private GenericTag parentTag;
    private Random random;
    /** The queries of the running cfoutput/cfloop query loops, innermost last. */
    private List queryLoops = new ArrayList();

    private LocalScope variables;
    /** The scopes of the running function, or null outside functions. */
    private Frame frame;
    /** The scopes by upper-case name. */
    private Map scopes = new LinkedHashMap();

    /**
     * Must run before the other methods, since it sets the writer, the FusionContext and the
     * request's scopes.
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
            String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) throws IOException {
        RequestMonitor.startRequest();
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        this.application = servlet != null ? servlet.getServletConfig().getServletContext() : request.getServletContext();
        // All page output passes through baseOut. release() flushes it and sendBinary discards it.
        baseOut = new CFOutput(response.getWriter());
        out = baseOut;

        // Reuses the FusionContext already bound to this thread, so a form scope set on it earlier
        // is kept. Otherwise a new one is made and bound.
        fusionContext = FusionContext.getCurrent();
        if (fusionContext == null) {
            fusionContext = new FusionContext();
            FusionContext.setCurrent(fusionContext);
        }
        fusionContext.pageContext = this;
        fusionContext.request = (HttpServletRequest) request;
        fusionContext.response = (javax.servlet.http.HttpServletResponse) response;
        fusionContext.application = application;
        if (fusionContext.formScope == null) {
            fusionContext.formScope = new FormScope();
        }

        // The order of insertion has no effect on lookup; unscoped names follow SEARCH_ORDER.
        variables = new LocalScope();
        scopes.put("VARIABLES", variables);
        scopes.put("REQUEST", new LocalScope());
        scopes.put("URL", new UrlScope(((HttpServletRequest) request).getQueryString()));
        scopes.put("FORM", fusionContext.formScope);
        scopes.put("CGI", new CgiScope());
        // The same SERVER object for every request.
        scopes.put("SERVER", SERVER);
        scopes.put("COOKIE", new CookieScope((HttpServletRequest) request, (javax.servlet.http.HttpServletResponse) response));
    }

    /** The SERVER scope. */
    public static Map getServerScope() {
        return SERVER;
    }

    /**
     * Sets this up for a cfthread of parent's page: parent's request and scopes (the same
     * variables scope), the thread's THREAD and ATTRIBUTES scopes, output to out.
     */
    public void initializeThread(NeoPageContext parent, java.io.Writer out, Map thread, Map attributes) {
        // Request, response and application are the parent's; only the output and the THREAD and
        // ATTRIBUTES scopes belong to the thread.
        servlet = parent.servlet;
        request = parent.request;
        response = parent.response;
        application = parent.application;
        baseOut = new CFOutput(out);
        this.out = baseOut;
        // The thread must already have a FusionContext bound; a null one fails on the next line.
        fusionContext = FusionContext.getCurrent();
        fusionContext.pageContext = this;
        fusionContext.request = (HttpServletRequest) request;
        fusionContext.response = (javax.servlet.http.HttpServletResponse) response;
        fusionContext.application = application;
        fusionContext.formScope = parent.fusionContext.formScope;
        // The same LocalScope object as the parent's, so the thread's writes to variables are seen
        // by the page.
        variables = parent.variables;
        // The map is this context's own, so THREAD and ATTRIBUTES do not appear in the parent's.
        // The scope objects in it are shared.
        scopes.putAll(parent.scopes);
        scopes.put("THREAD", thread);
        scopes.put("ATTRIBUTES", attributes);
    }

    /** Adds (or replaces) the scope of the name. */
    public void putScope(String name, Map scope) {
        // Stored upper-case, matching the key getScope looks up.
        scopes.put(name.toUpperCase(), scope);
    }

    /**
     * Sends data as the whole response in place of the page's output, before and after this call
     * (cfhtmltopdf without a target, cfcontent with a file or variable), with the headers set before
     * (cfheader). Fails once output was flushed.
     */
    public void sendBinary(byte[] data, String contentType) throws IOException {
        javax.servlet.http.HttpServletResponse r = (javax.servlet.http.HttpServletResponse) response;
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        // Headers set so far (cfheader) are saved, because reset() clears them. Content-Type is
        // left out because it is set again below.
        for (String name : r.getHeaderNames()) {
            if (!name.equalsIgnoreCase("Content-Type")) {
                headers.put(name, new ArrayList<String>(r.getHeaders(name)));
            }
        }
        // The status is saved for the same reason.
        int status = r.getStatus();
        // The servlet API throws IllegalStateException here once the response is committed; this
        // is why the call fails after a flush.
        response.reset();
        r.setStatus(status);
        headers.forEach((name, values) -> values.forEach(v -> r.addHeader(name, v)));
        response.setContentType(contentType);
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
        baseOut.discard();
    }

    public void release() {
        try {
            // Flushes the base writer only. Bodies still pushed are dropped along with outStack,
            // and their text is never written.
            baseOut.flush();
        } catch (IOException e) {
            throw new NeoException(e);
        }
        outStack.clear();
        out = baseOut;
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    /** The page running in this context (a CfJspPage). */
    public Object getPage() {
        return page;
    }

    public void setPage(Object page) {
        this.page = page;
    }

    /**
     * The scopes of a running function: its local and arguments scopes, the component's this and
     * super, and (a closure's) the frame it was defined in.
     */
    public static final class Frame {
        public final Map local;
        public final Map arguments;
        public final Map thisScope;
        public final Map superScope;
        public final Frame outer;

        public Frame(Map local, Map arguments, Map thisScope, Map superScope, Frame outer) {
            this.local = local;
            this.arguments = arguments;
            this.thisScope = thisScope;
            this.superScope = superScope;
            this.outer = outer;
        }

        /**
         * upper must already be upper-case; any other name gives null, and getScope then falls
         * back to the request's scopes.
         */
        Map scope(String upper) {
            switch (upper) {
            case "LOCAL":
                return local;
            case "ARGUMENTS":
                return arguments;
            case "THIS":
                return thisScope;
            case "SUPER":
                return superScope;
            default:
                return null;
            }
        }
    }

    public Frame getFrame() {
        return frame;
    }

    /** Makes f the running function's scopes (null: none); returns the ones it replaces. */
    public Frame setFrame(Frame f) {
        // The returned frame is what a caller puts back when the function ends.
        Frame previous = frame;
        frame = f;
        return previous;
    }

    /** Makes v the variables scope (a component's, while its method runs); returns the one it replaces. */
    public LocalScope setVariableScope(LocalScope v) {
        LocalScope previous = variables;
        variables = v;
        // Also put in scopes, so "variables.x" and unscoped names reach the same scope.
        scopes.put("VARIABLES", v);
        return previous;
    }

    /**
     * The context a custom tag's template runs in: this request's, with a variables scope of its
     * own and the scopes attributes, caller (the calling page's variables) and thisTag.
     */
    public NeoPageContext customTagContext(Map attributes, Map thisTag) {
        NeoPageContext c;
        try {
            // A shallow clone shares request, response, writers, FusionContext and the outStack
            // list with this context. The fields reset below are the ones the tag must not share.
            c = (NeoPageContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // A new map, so the tag's ATTRIBUTES, CALLER and THISTAG do not appear among the caller's
        // scopes.
        c.scopes = new LinkedHashMap(scopes);
        // The caller's query loops and function scopes do not apply inside the tag's template.
        c.queryLoops = new ArrayList();
        c.frame = null;
        c.setVariableScope(new LocalScope());
        c.scopes.put("ATTRIBUTES", attributes);
        // Reads this context's variables, which is still the caller's, not c's new scope.
        c.scopes.put("CALLER", variables);
        c.scopes.put("THISTAG", thisTag);
        return c;
    }

    /** The scope an unscoped name is set in: the function's local or arguments scope holding it, or variables. */
    public Map unscopedTarget(String name) {
        // Walks out through the closure frames, innermost first, checking local before arguments
        // in each frame. Matching follows each map's own containsKey.
        for (Frame f = frame; f != null; f = f.outer) {
            if (f.local != null && f.local.containsKey(name)) {
                return f.local;
            }
            if (f.arguments != null && f.arguments.containsKey(name)) {
                return f.arguments;
            }
        }
        return variables;
    }

    /** Resolves a dotted name given as its parts, e.g. {"form", "x"}; null when not found. */
    public Object SymTab_resolveSplitName(String[] nameParts) {
        Object value;
        int i;
        // A first part that names a scope wins over a variable of that name.
        Map scope = getScope(nameParts[0]);
        if (scope != null) {
            value = scope;
            i = 1;
        } else {
            value = null;
            // A null value counts as not found, so the search goes on to the next frame, then the
            // query loops, then the scopes.
            for (Frame f = frame; f != null && value == null; f = f.outer) {
                value = f.local == null ? null : getKey(f.local, nameParts[0]);
                if (value == null && f.arguments != null) {
                    value = getKey(f.arguments, nameParts[0]);
                }
            }
            // inside a query loop an unscoped name is first a column (or currentrow...) of the loop's query
            for (int q = queryLoops.size() - 1; q >= 0 && value == null; q--) {
                value = QueryFunction.getElement((coldfusion.sql.QueryTable) queryLoops.get(q), nameParts[0]);
            }
            // Each SEARCH_ORDER scope must be present in scopes, or this throws
            // NullPointerException. A key present with a null value lets the search go on.
            for (int s = 0; s < SEARCH_ORDER.length && value == null; s++) {
                Map m = (Map) scopes.get(SEARCH_ORDER[s]);
                if (m.containsKey(nameParts[0])) {
                    value = m.get(nameParts[0]);
                }
            }
            i = 1;
        }
        // Later parts are matched ignoring case. A non-Map on the path yields null; for example,
        // "a.b" where a is a string gives null.
        for (; i < nameParts.length && value != null; i++) {
            value = value instanceof Map ? getKey((Map) value, nameParts[i]) : null;
        }
        return value;
    }

    /** Starts (query given) or ends (null) a cfoutput/cfloop query loop over query. */
    public void setQueryLoop(coldfusion.sql.QueryTable query) {
        // Each start needs exactly one end; an end with no loop running is ignored.
        if (query != null) {
            queryLoops.add(query);
        } else if (!queryLoops.isEmpty()) {
            queryLoops.remove(queryLoops.size() - 1);
        }
    }

    /** A key of a map, its case ignored. */
    public static Object getKey(Map map, String key) {
        Object value = map.get(key);
        // An exact match comes first, then a scan ignoring case. A Scope is searched with its own
        // get only. A key stored with a null value also leads to the scan.
        if (value == null && !(map instanceof Scope)) {
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getKey().toString().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
        }
        return value;
    }

    private static String[] split(String name) {
        // Limit -1 keeps empty parts: "a..b" gives {"a", "", "b"}, and "a." gives {"a", ""}.
        return name.split("\\.", -1);
    }

    /** The scope named name (any case), or null. */
    public Map getScope(String name) {
        String upper = name.toUpperCase();
        // The running function's local, arguments, this and super shadow request scopes of the
        // same name.
        Map scope = frame == null ? null : frame.scope(upper);
        return scope != null ? scope : (Map) scopes.get(upper);
    }

    /** Makes scope the scope named name (APPLICATION, SESSION, CLIENT...) for the rest of the request. */
    public void setScope(String name, Map scope) {
        scopes.put(name.toUpperCase(), scope);
    }

    public GenericTag getParentTag() {
        return parentTag;
    }

    /** Sets the innermost running tag; returns the one it replaces. */
    public GenericTag setParentTag(GenericTag tag) {
        GenericTag previous = parentTag;
        parentTag = tag;
        return previous;
    }

    public Random getRandomNumberGenerator() {
        if (random == null) {
            // Made on first use and kept for the rest of this context.
            random = new Random();
        }
        return random;
    }

    public Map getVariableScope() {
        return variables;
    }

    public Object findAttribute(String name) {
        return SymTab_resolveSplitName(split(name));
    }

    public Object getAttribute(String name) {
        return findAttribute(name);
    }

    /** Sets the variable that the dotted name denotes, making the structs on its path. */
    public void setAttribute(String name, Object value) {
        String[] parts = split(name);
        // A single name is never taken as a scope: setAttribute("form", v) sets a variable named
        // form.
        Map container = parts.length > 1 ? getScope(parts[0]) : null;
        int i = 1;
        if (container == null) {
            // When the first part is not a scope, the whole path starts at the unscoped target;
            // for example, "a.b" sets b in struct a there.
            container = unscopedTarget(parts[0]);
            i = 0;
        }
        for (; i < parts.length - 1; i++) {
            Object next = getKey(container, parts[i]);
            // A non-struct value on the path is replaced by a new Struct, and its old value is
            // lost.
            if (!(next instanceof Map)) {
                next = new Struct();
                container.put(parts[i], next);
            }
            container = (Map) next;
        }
        container.put(parts[parts.length - 1], value);
    }

    public void removeAttribute(String name) {
        String[] parts = split(name);
        if (parts.length == 1) {
            // Removed from where it would be set; a name found only in cgi, url or form stays.
            unscopedTarget(name).remove(name);
            return;
        }
        String[] stem = new String[parts.length - 1];
        System.arraycopy(parts, 0, stem, 0, stem.length);
        // The stem is resolved as a read, so scopes and the search order apply. A missing stem, or
        // one that is not a map, leaves everything unchanged.
        Object container = SymTab_resolveSplitName(stem);
        if (container instanceof Map) {
            ((Map) container).remove(parts[parts.length - 1]);
        }
    }

    public void setAttribute(String name, Object value, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            setAttribute(name, value);
            break;
        case REQUEST_SCOPE:
            request.setAttribute(name, value);
            break;
        case SESSION_SCOPE:
            getSession().setAttribute(name, value);
            break;
        // Any other value, APPLICATION_SCOPE included, goes to the servlet context.
        default:
            application.setAttribute(name, value);
        }
    }

    public Object getAttribute(String name, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            return getAttribute(name);
        case REQUEST_SCOPE:
            return request.getAttribute(name);
        case SESSION_SCOPE:
            HttpSession session = getSession();
            return session == null ? null : session.getAttribute(name);
        default:
            return application.getAttribute(name);
        }
    }

    public void removeAttribute(String name, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            removeAttribute(name);
            break;
        case REQUEST_SCOPE:
            request.removeAttribute(name);
            break;
        case SESSION_SCOPE:
            HttpSession session = getSession();
            if (session != null) {
                session.removeAttribute(name);
            }
            break;
        default:
            application.removeAttribute(name);
        }
    }

    public int getAttributesScope(String name) {
        // A CFML variable wins over request, session and application attributes of the same name.
        // 0 means none holds it.
        if (findAttribute(name) != null) {
            return PAGE_SCOPE;
        }
        if (request.getAttribute(name) != null) {
            return REQUEST_SCOPE;
        }
        HttpSession session = getSession();
        if (session != null && session.getAttribute(name) != null) {
            return SESSION_SCOPE;
        }
        return application.getAttribute(name) != null ? APPLICATION_SCOPE : 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            // Copied into a list, so changing variables during the enumeration does not affect it.
            return Collections.enumeration(new ArrayList<String>(variables.keySet()));
        case REQUEST_SCOPE:
            return request.getAttributeNames();
        case SESSION_SCOPE:
            HttpSession session = getSession();
            return session == null ? Collections.<String>emptyEnumeration() : session.getAttributeNames();
        default:
            return application.getAttributeNames();
        }
    }

    public JspWriter getOut() {
        return out;
    }

    public BodyContent pushBody() {
        // Every push must be matched by one popBody; popBody on an empty stack throws.
        outStack.add(out);
        out = new CFBodyContent(out);
        return (BodyContent) out;
    }

    public JspWriter pushBody(Writer writer) {
        outStack.add(out);
        out = new CFOutput(writer);
        return out;
    }

    public JspWriter popBody() {
        out = (JspWriter) outStack.remove(outStack.size() - 1);
        return out;
    }

    public HttpSession getSession() {
        // false: never creates a session, so the session-scope methods see null when there is
        // none.
        return ((HttpServletRequest) request).getSession(false);
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        return null;
    }

    public ServletConfig getServletConfig() {
        return servlet == null ? null : servlet.getServletConfig();
    }

    public ServletContext getServletContext() {
        return application;
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        // Output buffered so far is dropped before forwarding.
        out.clearBuffer();
        request.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, true);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        if (flush) {
            // Flushed first, so the page's output so far comes before the included resource's
            // output.
            out.flush();
        }
        request.getRequestDispatcher(relativeUrlPath).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        throw new ServletException(e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException {
        throw new ServletException(t);
    }

    /**
     * The JSP expression language is not supported here; these methods return null.
     */
    @SuppressWarnings("deprecation")
    public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    @SuppressWarnings("deprecation")
    public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
        return null;
    }

    public ELContext getELContext() {
        return null;
    }

    /** The body of a body tag: text kept until the tag reads or writes it out. */
    static class CFBodyContent extends BodyContent {
        /**
         * Text stays here; the enclosing writer gets nothing until writeOut is called.
         */
        private final StringBuilder text = new StringBuilder();

        CFBodyContent(JspWriter enclosing) {
            super(enclosing);
        }

        public void write(char[] cbuf, int off, int len) {
            text.append(cbuf, off, len);
        }

        public java.io.Reader getReader() {
            return new java.io.StringReader(text.toString());
        }

        public String getString() {
            return text.toString();
        }

        public void writeOut(Writer w) throws IOException {
            w.write(text.toString());
        }

        public void clearBody() {
            text.setLength(0);
        }

        /**
         * clear, clearBuffer and clearBody all empty the text, and none of them throws.
         */
        public void clear() {
            text.setLength(0);
        }

        public void clearBuffer() {
            text.setLength(0);
        }

        public void close() {
        }

        /**
         * Reports 0, as for an unbuffered writer; the text itself has no limit.
         */
        public int getRemaining() {
            return 0;
        }

        /**
         * Always '\n', not the platform line separator.
         */
        public void newLine() {
            text.append('\n');
        }

        public void print(boolean b) {
            text.append(b);
        }

        public void print(char c) {
            text.append(c);
        }

        public void print(int i) {
            text.append(i);
        }

        public void print(long l) {
            text.append(l);
        }

        public void print(float f) {
            text.append(f);
        }

        public void print(double d) {
            text.append(d);
        }

        /**
         * A null char[] throws NullPointerException, while a null String or Object appends "null".
         */
        public void print(char[] s) {
            text.append(s);
        }

        public void print(String s) {
            text.append(s);
        }

        public void print(Object o) {
            text.append(o);
        }

        public void println() {
            newLine();
        }

        public void println(boolean x) {
            text.append(x).append('\n');
        }

        public void println(char x) {
            text.append(x).append('\n');
        }

        public void println(int x) {
            text.append(x).append('\n');
        }

        public void println(long x) {
            text.append(x).append('\n');
        }

        public void println(float x) {
            text.append(x).append('\n');
        }

        public void println(double x) {
            text.append(x).append('\n');
        }

        public void println(char[] x) {
            text.append(x).append('\n');
        }

        public void println(String x) {
            text.append(x).append('\n');
        }

        public void println(Object x) {
            text.append(x).append('\n');
        }
    }
}
