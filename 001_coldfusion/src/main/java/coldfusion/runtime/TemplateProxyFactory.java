package coldfusion.runtime;

import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.TemplateCache;

import java.io.File;
import java.io.IOException;

/**
 * Finds component files and makes instances (TemplateProxy) of them.
 */
public final class TemplateProxyFactory {

    private TemplateProxyFactory() {
    }

    /** A component that no file holds. */
    public static class ComponentNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ComponentNotFoundException(String name) {
            msg = "Could not find the component or interface " + name + ".";
        }
    }

    /**
     * The file of the component named by a dotted name, looked up from the running page's
     * directory, then from the web root; null when neither holds it.
     */
    public static File getTemplateFile(String name, NeoPageContext pageContext) {
        // A dotted name becomes a relative path: "a.b.Foo" gives "a/b/Foo.cfc".
        String path = name.replace('.', '/') + ".cfc";
        Object page = pageContext.getPage();
        String current = page instanceof CFPage ? ((CFPage) page).getPagePath() : null;
        // The first lookup is relative to the current page's directory, and only when the current
        // page is a CFPage with a path.
        if (current != null) {
            File f = new File(new File(current).getParentFile(), path);
            if (f.isFile()) {
                return f;
            }
        }
        // Without a servlet context, or when the path maps to no real file, the result is null.
        String real = pageContext.getServletContext() == null ? null : pageContext.getServletContext().getRealPath("/" + path);
        if (real != null && new File(real).isFile()) {
            return new File(real);
        }
        return null;
    }

    /** A new instance of the component in file; its name is the file's name. */
    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) {
        String n = file.getName();
        // The name is the file name without its last extension: "Foo.cfc" gives "Foo". A name
        // without a dot is kept whole.
        return instance(n.substring(0, n.lastIndexOf('.') < 0 ? n.length() : n.lastIndexOf('.')), file, pageContext);
    }

    /** A new instance of the component of that dotted name. */
    public static TemplateProxy resolveName(String name, NeoPageContext pageContext) {
        File file = getTemplateFile(name, pageContext);
        if (file == null) {
            throw new ComponentNotFoundException(name);
        }
        return instance(name, file, pageContext);
    }

    static TemplateProxy instance(String name, File file, NeoPageContext pageContext) {
        try {
            EvaluateFunction body = TemplateCache.get(file);
            TemplatePage page = new TemplatePage(file.getCanonicalPath(), body);
            AttributeCollection metadata = body.componentMetadata(name, file.getCanonicalPath());
            // persistent="true" in the metadata selects PersistentTemplateProxy. A missing
            // attribute gives the plain class.
            TemplateProxy proxy = metadata.get("persistent") != null && Cast._boolean(metadata.get("persistent"), false)
                    ? new coldfusion.orm.PersistentTemplateProxy(name, file, metadata) : new TemplateProxy(name, file, metadata);
            proxy.page = page;
            page.pageContext = pageContext;
            // Defaults go in before the body runs, so the body's own assignments take precedence.
            proxy.initProperties();
            // An interface is rejected before any of its code is run.
            if ("interface".equals(metadata.get("type"))) {
                throw new CustomException("Application", "The interface " + name + " cannot be instantiated.", null, null, null);
            }
            // Order matters here. Accessors are added after the body, so methods the body defines
            // are kept. The interface check comes last, so generated accessors count as
            // implementations.
            runBody(proxy, page, body, metadata, pageContext);
            addAccessors(proxy, metadata);
            checkInterfaces(proxy, file, metadata, pageContext);
            return proxy;
        } catch (IOException e) {
            // An unreadable file is reported as a component that was not found.
            throw new ComponentNotFoundException(name);
        } catch (coldfusion.compiler.ParseException e) {
            throw new NeoException(e);
        }
    }

    /** Each function of the interfaces the component implements must be a method of it. */
    private static void checkInterfaces(TemplateProxy proxy, File file, AttributeCollection metadata, NeoPageContext pageContext)
            throws IOException, coldfusion.compiler.ParseException {
        Object names = metadata.get("implements");
        String[] interfaces = names == null ? new String[0] : names.toString().split(",");
        for (int i = 0; i < interfaces.length; i++) {
            String n = interfaces[i].trim();
            // An interface is looked up next to the component's file first, then like any other
            // component name.
            File f = new File(file.getParentFile(), n.replace('.', '/') + ".cfc");
            if (!f.isFile()) {
                f = getTemplateFile(n, pageContext);
            }
            if (f == null) {
                throw new ComponentNotFoundException(n);
            }
            java.util.List functions = (java.util.List) TemplateCache.get(f).componentMetadata(n, f.getCanonicalPath()).get("functions");
            for (int j = 0; j < functions.size(); j++) {
                Object fn = ((java.util.Map) functions.get(j)).get("name");
                if (proxy.resolveMethod(String.valueOf(fn)) == null) {
                    throw new CustomException("Application", "The component " + proxy.getCfcFullyQualifiedName()
                            + " does not implement the function " + fn + " of the interface " + n + ".", null, null, null);
                }
            }
        }
    }

    /**
     * accessors="true" (or persistent="true") on a component or a base: each of its properties gets getNAME() and setNAME(value) methods where the
     * component has none of its own and the property's getter/setter attribute is not false.
     */
    private static void addAccessors(TemplateProxy proxy, AttributeCollection metadata) {
        for (AttributeCollection m = metadata; m != null; m = (AttributeCollection) m.get("extends")) {
            // The accessors attribute takes precedence over persistent. Either one, when true,
            // turns accessors on for that level of the chain.
            Object flag = m.get("accessors") != null ? m.get("accessors") : m.get("persistent");
            Object[] properties = flag != null && Cast._boolean(flag) ? (Object[]) m.get("properties") : null;
            for (int i = 0; properties != null && i < properties.length; i++) {
                java.util.Map p = (java.util.Map) properties[i];
                String name = String.valueOf(p.get("name"));
                // Property "age" gets getage and setage. resolveMethod then finds them under the
                // names used by callers.
                accessor(proxy, "get" + name, name, true, p.get("getter"));
                accessor(proxy, "set" + name, name, false, p.get("setter"));
            }
        }
    }

    private static void accessor(final TemplateProxy proxy, String method, final String property, final boolean getter, Object allowed) {
        // Any existing method of that name, public or not, is kept. A getter or setter attribute
        // of false suppresses the accessor, and an absent one allows it.
        if (proxy.resolveMethod(method) != null || (allowed != null && !Cast._boolean(allowed))) {
            return;
        }
        final Struct meta = new Struct();
        meta.put("name", method);
        meta.put("access", "public");
        meta.put("parameters", new Array());
        UDFMethod f = new UDFMethod(method, new UDFMethod.Body() {
            public Object call(UDFMethod f, TemplateProxy owner, CFPage page, Object args) {
                if (getter) {
                    return proxy.getVariableScope().get(property);
                }
                // The setter stores the first argument, taking the first value when arguments are
                // named. It returns the instance so that setter calls can be chained.
                Object value = args instanceof java.util.Map ? ((java.util.Map) args).values().iterator().next() : ((Object[]) args)[0];
                proxy.getVariableScope().put(property, value);
                return proxy;
            }

            public java.util.Map getMetadata() {
                return meta;
            }
        }, proxy);
        // The accessor is registered in both scopes, so it is public and also callable from the
        // component's own code.
        proxy.put(method, f);
        proxy.getVariableScope().put(method, f);
    }

    /** Runs the component's base components' code and then its own in the instance, output discarded. */
    private static void runBody(TemplateProxy proxy, TemplatePage page, EvaluateFunction body, AttributeCollection metadata,
            NeoPageContext pageContext) throws IOException, coldfusion.compiler.ParseException {
        Object base = metadata.get("extends");
        if (base instanceof AttributeCollection) {
            File baseFile = new File((String) ((AttributeCollection) base).get("path"));
            runBody(proxy, new TemplatePage(baseFile.getPath(), TemplateCache.get(baseFile)), TemplateCache.get(baseFile),
                    (AttributeCollection) base, pageContext);
            // This runs after the base body, so the super scope holds the base's methods before
            // this level's body runs.
            proxy.setSuperScope();
        }
        // The frame, variables scope and page are swapped in for the body. The finally block
        // restores them, even when the body throws.
        NeoPageContext.Frame frame = pageContext.setFrame(new NeoPageContext.Frame(null, null, proxy, proxy.getSuperScope(), null));
        LocalScope variables = pageContext.setVariableScope(proxy.getVariableScope());
        Object previousPage = pageContext.getPage();
        pageContext.setPage(page);
        page.pageContext = pageContext;
        // Body output is pushed to a buffer and popped afterwards, so the component's code writes
        // nothing to the response.
        pageContext.pushBody();
        try {
            body.evaluate(page, null);
        } finally {
            pageContext.popBody();
            pageContext.setPage(previousPage);
            pageContext.setVariableScope(variables);
            pageContext.setFrame(frame);
        }
    }
}
