package coldfusion.server;

import coldfusion.compiler.TemplateCache;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.rest.component.CFComponentProviderFactory;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The REST service and its servlet, mapped to /rest/* by the server start. RestInitApplication
 * publishes the components marked rest="true" of a folder (and its subfolders) under
 * /rest/MAPPING/RESTPATH: their skeleton classes are the root resources of a Jersey 1 servlet whose
 * component provider factory is CFComponentProviderFactory. RestDeleteApplication takes a folder's
 * components out again; with none published every request is 404. A component that cannot be
 * made (CFComponentProvider's errors) gives 500 and the error's message. The folder published with
 * isDefault (one at a time) is also the service _cf__default_: its components are reached under
 * /rest/RESTPATH too. The host option is taken and not used.
 */
public class JaxRsServiceImpl extends HttpServlet implements JaxRsService {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_SERVICE = "_cf__default_";

    /** The published folders: folder = its mapping, skeleton classes and (the default one) classes without the mapping. */
    private final Map<String, Object[]> applications = new LinkedHashMap<String, Object[]>();
    /**
     * Read without the lock by service; rebuild swaps it whole.
     */
    private volatile ServletContainer container;
    /** The published mappings; whether a folder is the default service. */
    private volatile Set<String> mappings = new HashSet<String>();
    private volatile boolean hasDefault;

    /**
     * Synchronized with unregisterApplication so that two rebuilds never interleave.
     */
    public synchronized void updateApplication(String dirPath, String name, String serviceMapping, boolean isNew,
            boolean isDefault, boolean fromFunction, String host) {
        File dir = folder(dirPath);
        // Trimmed, with leading and trailing slashes stripped: " /api/ " gives "api".
        String mapping = serviceMapping == null ? "" : serviceMapping.trim().replaceAll("^/+|/+$", "");
        if (mapping.length() == 0) {
            FusionContext fc = FusionContext.getCurrent();
            // With no mapping given, the application name is used, or else the folder's name.
            mapping = fc != null && fc.getApplicationName() != null ? fc.getApplicationName() : dir.getName();
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        List<Class<?>> defaults = isDefault ? new ArrayList<Class<?>>() : null;
        try {
            if (isDefault) {
                // The default folder's components get a second set of skeletons with an empty
                // mapping, reached at /rest/RESTPATH.
                collect(dir, "", defaults);
            }
            collect(dir, mapping, classes);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions, such as a missing folder, come out wrapped in NeoException.
            throw new NeoException(e);
        }
        // Only one folder is default: the others lose their default classes before this one is
        // stored.
        if (isDefault) {
            for (Object[] app : applications.values()) {
                app[2] = null;
            }
        }
        // Keyed by canonical path, so republishing a folder replaces its entry.
        applications.put(dir.getPath(), new Object[] { mapping, classes, defaults });
        rebuild();
    }

    public synchronized void unregisterApplication(String dirPath) {
        // Rebuilds only when the folder was published.
        if (applications.remove(folder(dirPath).getPath()) != null) {
            rebuild();
        }
    }

    private static File folder(String dirPath) {
        File dir = new File(dirPath);
        FusionContext fc = FusionContext.getCurrent();
        // A relative path is resolved against the request's real path; outside a request it stays
        // relative to the working directory.
        if (!dir.isAbsolute() && fc != null) {
            dir = new File(fc.getRealPath(dirPath, true));
        }
        try {
            // Canonical, so "a/../b" and "b" name the same folder; if that fails the absolute path
            // is used.
            return dir.getCanonicalFile();
        } catch (IOException e) {
            return dir.getAbsoluteFile();
        }
    }

    private static void collect(File dir, String mapping, List<Class<?>> classes) throws Exception {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-folder or an unreadable one.
        if (files == null) {
            throw new java.io.FileNotFoundException(dir.getPath());
        }
        // Sorted so the classes come in the same order on every run.
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            if (f.isDirectory()) {
                // Subfolders share the folder's mapping.
                collect(f, mapping, classes);
            } else if (n.toLowerCase().endsWith(".cfc")) {
                // The component name is the file name without ".cfc": "Orders.cfc" gives "Orders";
                // the extension check ignores case.
                Map metadata = TemplateCache.get(f).componentMetadata(n.substring(0, n.length() - 4), f.getCanonicalPath());
                Object rest = metadata.get("rest");
                // Only components whose rest attribute casts to true are published.
                if (rest != null && Cast._boolean(rest)) {
                    classes.add(RestSkeletonClassLoader.skeletonClass("/" + n, f, metadata, mapping));
                }
            }
        }
    }

    /** A new Jersey servlet over the published classes (none: no servlet); the old one goes. */
    private void rebuild() {
        // A Set, so a class listed twice is registered once.
        Set<Class<?>> all = new HashSet<Class<?>>();
        Set<String> names = new HashSet<String>();
        boolean withDefault = false;
        for (Iterator<Object[]> i = applications.values().iterator(); i.hasNext();) {
            Object[] app = i.next();
            names.add((String) app[0]);
            all.addAll((List<Class<?>>) app[1]);
            if (app[2] != null) {
                all.addAll((List<Class<?>>) app[2]);
                withDefault = true;
            }
        }
        mappings = names;
        hasDefault = withDefault;
        ServletContainer old = container;
        ServletContainer next = null;
        // With nothing published the container stays null and service answers 404.
        if (!all.isEmpty()) {
            DefaultResourceConfig config = new DefaultResourceConfig(all);
            // Jersey gets resource instances from CFComponentProviderFactory instead of
            // constructing the classes itself.
            config.getProperties().put(ResourceConfig.PROPERTY_DEFAULT_RESOURCE_COMPONENT_PROVIDER_FACTORY_CLASS,
                    CFComponentProviderFactory.class);
            // No WADL document is generated for the published resources.
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
            next = new ServletContainer(config);
            try {
                // getServletConfig needs this servlet initialized, which load-on-startup in Main
                // ensures; if init fails, container is left unchanged.
                next.init(getServletConfig());
            } catch (ServletException e) {
                throw new NeoException(e);
            }
        }
        // The new container is in place before the old one is destroyed, so new requests never
        // reach a destroyed one.
        container = next;
        if (old != null) {
            old.destroy();
        }
    }

    /**
     * Sets up the thread's FusionContext (page output is dropped: the function's result is the
     * response) and the service name, the first part of the path, and hands the request to Jersey.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Read once, so a rebuild during the request does not change the container it uses.
        ServletContainer c = container;
        if (c == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
            return;
        }
        // setCurrent gives back the thread's previous context, which finally restores.
        FusionContext previous = FusionContext.setCurrent(new FusionContext());
        try {
            new NeoPageContext().initialize(this, request, new HttpServletResponseWrapper(response) {
                public PrintWriter getWriter() {
                    // Page output is discarded; Jersey writes to the real response.
                    return new PrintWriter(Writer.nullWriter());
                }
            }, null, false, 8192, true);
            String info = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+", "");
            // "/api/orders/1" gives "api"; no path info gives "".
            String name = info.indexOf('/') < 0 ? info : info.substring(0, info.indexOf('/'));
            // With a default folder published, a first path part that is not a mapping goes to the
            // default service: "/rest/orders" is served as _cf__default_.
            FusionContext.getCurrent().setRestServiceName(hasDefault && !mappings.contains(name) ? DEFAULT_SERVICE : name);
            c.service(request, response);
        } catch (ServletException | RuntimeException e) {
            // the component could not be made or run: 500 with the error's message
            Throwable t = e instanceof ServletException && e.getCause() != null ? e.getCause() : e;
            CFLogs.APPLICATION_LOG.error(t);
            // Once the response is committed the error is only logged.
            if (!response.isCommitted()) {
                // Drops any headers and body already buffered so that only the error is sent.
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain; charset=UTF-8");
                response.getWriter().print(t.getMessage());
            }
        } finally {
            FusionContext.setCurrent(previous);
        }
    }

    public void destroy() {
        if (container != null) {
            container.destroy();
        }
    }
}
