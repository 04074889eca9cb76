package coldfusion.rest.classloader;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.XMLizerUtils;
import coldfusion.xml.rpc.BaseSkeletonClassLoader;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.FilePath;
import coldfusion.xml.rpc.SkeletonClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import javax.ws.rs.core.Response;

/**
 * Loads the skeleton classes of the CFCs that REST services publish. A component's class (a
 * CFComponentSkeleton, made with javassist) carries the JAX-RS annotations of its metadata: the
 * class the service path and the component's restpath (@Path) and its file (@FilePath); each
 * function with an httpmethod a method of that HTTP method, its restpath, produces and consumes,
 * whose arguments come from the path, query, form, header, cookie or matrix parameter named by
 * restargsource and restargname (path when the function's restpath names the argument, else
 * query; body: the request's body). The class of a component file is made again, in a new
 * loader, when the file changes.
 */
public class RestSkeletonClassLoader extends BaseSkeletonClassLoader {

    /**
     * Keyed by the component file's canonical path, falling back to its absolute path.
     */
    private static final Map<String, Skeleton> skeletons = new ConcurrentHashMap<String, Skeleton>();

    private static class Skeleton {
        final long modified;
        final String servicePath;
        final Class<?> type;

        Skeleton(long modified, String servicePath, Class<?> type) {
            this.modified = modified;
            this.servicePath = servicePath;
            this.type = type;
        }
    }

    private RestSkeletonClassLoader(NeoPageContext pageContext) {
        // The parent is this class's loader, so skeletons see CFComponentSkeleton and the JAX-RS
        // types. Each class gets a new loader because a loader can define a given name only once,
        // and a changed file needs the same name defined again.
        super(RestSkeletonClassLoader.class.getClassLoader(), pageContext);
    }

    /** An instance of the skeleton class of the component page, wired to it and pageContext. */
    public static CFComponentSkeleton newInstance(String cfcName, NeoPageContext pageContext, TemplateProxy page) {
        File file = page.getFile();
        Skeleton s = skeletons.get(key(file));
        // The class is rebuilt when the file has no entry or its timestamp changed. The rebuild
        // reuses the earlier servicePath, or "" when the file was never built. Two threads may
        // both rebuild; each class lives in its own loader, and the later put stays.
        if (s == null || s.modified != file.lastModified()) {
            skeletonClass(cfcName, file, page.getMetadata(), s == null ? "" : s.servicePath);
            s = skeletons.get(key(file));
        }
        try {
            // Relies on the default constructor that skeletonClass adds.
            CFComponentSkeleton skeleton = (CFComponentSkeleton) s.type.getDeclaredConstructor().newInstance();
            skeleton.__setTemplateProxy(page);
            skeleton.__setPageContext(pageContext);
            return skeleton;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes (and keeps) the skeleton class of the component file of that metadata, published under servicePath. */
    public static Class<?> skeletonClass(String cfcName, File file, Map metadata, String servicePath) {
        // The timestamp is read before building, so a change made during the build makes the next
        // call rebuild.
        long modified = file.lastModified();
        try {
            // A fresh pool per build keeps an earlier CtClass of the same name from clashing.
            ClassPool pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(RestSkeletonClassLoader.class.getClassLoader()));
            // For example, "/api/Users.cfc" becomes "api.Users" before it is made Java-safe.
            String name = SkeletonClassLoader.getSafeJavaName(cfcName.replaceAll("^/+|\\.cfc$", "").replace('/', '.'));
            CtClass cc = pool.makeClass(name, pool.get(CFComponentSkeleton.class.getName()));
            cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
            ConstPool cp = cc.getClassFile().getConstPool();
            AnnotationsAttribute ca = new AnnotationsAttribute(cp, AnnotationsAttribute.visibleTag);
            Object restPath = metadata.get("restpath");
            // For example, servicePath "svc" with no restpath and name "Users" gives "/svc/Users".
            ca.addAnnotation(annotation(cp, "javax.ws.rs.Path", path(servicePath, restPath == null ? (String) metadata.get("name") : restPath.toString()), false));
            ca.addAnnotation(annotation(cp, FilePath.class.getName(), file.getCanonicalPath(), false));
            addTypes(cp, ca, metadata);
            cc.getClassFile().addAttribute(ca);
            List functions = (List) metadata.get("functions");
            for (int i = 0; functions != null && i < functions.size(); i++) {
                addMethod(cc, cp, (Map) functions.get(i));
            }
            // The bytes are taken before detach drops the class from the pool.
            byte[] b = cc.toBytecode();
            cc.detach();
            Class<?> type = new RestSkeletonClassLoader(FusionContext.getCurrent() == null ? null : FusionContext.getCurrent().pageContext)
                    .defineClass(name, b, 0, b.length);
            skeletons.put(key(file), new Skeleton(modified, servicePath, type));
            return type;
        } catch (Exception e) {
            // Nothing is cached on failure, so the next call tries again.
            throw new IllegalStateException("The REST class of " + file + " could not be made: " + e, e);
        }
    }

    private static void addMethod(CtClass cc, ConstPool cp, Map f) throws Exception {
        Object httpMethod = f.get("httpmethod");
        String fname = (String) f.get("name");
        String[] verbs = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS" };
        // The verb is trimmed and upper-cased, so " get " works. A missing verb, or one outside
        // the list such as PATCH, leaves the function unpublished.
        String verb = httpMethod == null ? null : httpMethod.toString().trim().toUpperCase();
        if (verb == null || !java.util.Arrays.asList(verbs).contains(verb)) {
            return;
        }
        String restPath = f.get("restpath") == null ? null : f.get("restpath").toString();
        List params = (List) f.get("parameters");
        int n = params == null ? 0 : params.size();
        // Every argument is a String. The Java method name is made safe, while invoke gets the
        // original name.
        StringBuilder src = new StringBuilder("public javax.ws.rs.core.Response " + SkeletonClassLoader.getSafeJavaName(fname) + "(");
        Annotation[][] pa = new Annotation[n][];
        for (int j = 0; j < n; j++) {
            Map p = (Map) params.get(j);
            String pname = (String) p.get("name");
            String argName = p.get("restargname") == null ? pname : p.get("restargname").toString();
            // For example, restpath "{id}" with argument "ID" gives path.
            String source = p.get("restargsource") == null
                    ? (restPath != null && restPath.toLowerCase().contains("{" + argName.toLowerCase() + "}") ? "path" : "query")
                    : p.get("restargsource").toString().trim().toLowerCase();
            src.append(j > 0 ? ", " : "").append("String a").append(j);
            if ("body".equals(source)) {
                // An argument with no annotation receives the request entity in JAX-RS.
                pa[j] = new Annotation[0];
            } else {
                // For example, "query" gives javax.ws.rs.QueryParam.
                String kind = Character.toUpperCase(source.charAt(0)) + source.substring(1);
                pa[j] = new Annotation[] { annotation(cp, "javax.ws.rs." + kind + "Param", argName, false) };
            }
        }
        Object produces = f.get("produces");
        // Backslashes and quotes are stripped because produces is spliced into a Java string
        // literal, where a quote would end it. $args is javassist's Object[] of the arguments.
        src.append(") { return coldfusion.rest.classloader.RestSkeletonClassLoader.invoke(this, \"").append(fname)
                .append("\", $args, \"").append(produces == null ? "" : produces.toString().replace("\\", "").replace("\"", "")).append("\"); }");
        CtMethod m = CtNewMethod.make(src.toString(), cc);
        AnnotationsAttribute ma = new AnnotationsAttribute(cp, AnnotationsAttribute.visibleTag);
        ma.addAnnotation(new Annotation("javax.ws.rs." + verb, cp));
        if (restPath != null) {
            ma.addAnnotation(annotation(cp, "javax.ws.rs.Path", restPath, false));
        }
        addTypes(cp, ma, f);
        m.getMethodInfo().addAttribute(ma);
        ParameterAnnotationsAttribute pat = new ParameterAnnotationsAttribute(cp, ParameterAnnotationsAttribute.visibleTag);
        // One array per parameter, in order, matching the method's n parameters.
        pat.setAnnotations(pa);
        m.getMethodInfo().addAttribute(pat);
        cc.addMethod(m);
    }

    /** @Produces and @Consumes of the comma-separated produces and consumes of the metadata. */
    private static void addTypes(ConstPool cp, AnnotationsAttribute a, Map metadata) {
        if (metadata.get("produces") != null) {
            a.addAnnotation(annotation(cp, "javax.ws.rs.Produces", metadata.get("produces").toString(), true));
        }
        if (metadata.get("consumes") != null) {
            a.addAnnotation(annotation(cp, "javax.ws.rs.Consumes", metadata.get("consumes").toString(), true));
        }
    }

    private static Annotation annotation(ConstPool cp, String type, String value, boolean list) {
        Annotation a = new Annotation(type, cp);
        if (list) {
            // For example, "text/xml, application/json" gives {"text/xml", "application/json"}.
            String[] items = value.split(",");
            MemberValue[] values = new MemberValue[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = new StringMemberValue(items[i].trim(), cp);
            }
            ArrayMemberValue array = new ArrayMemberValue(new StringMemberValue(cp), cp);
            array.setValue(values);
            a.addMemberValue("value", array);
        } else {
            a.addMemberValue("value", new StringMemberValue(value, cp));
        }
        return a;
    }

    private static String path(String servicePath, String restPath) {
        // For example, "" and "/users/" give "//users/", which becomes "/users".
        return "/" + (servicePath + "/" + restPath).replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    private static String key(File file) {
        try {
            // The canonical path lets two paths to the same file share one entry.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Runs a REST method of the component: the response RestSetResponse asked for (status,
     * content, headers) if it was called, else the result in the first type of produces (JSON
     * through JSONUtils, XML, or its text; with no produces a simple value as text, others as
     * JSON); no result is 204; an error 500 with its message.
     */
    public static Response invoke(CFComponentSkeleton skeleton, String method, Object[] args, String produces) {
        Object result;
        try {
            result = skeleton.__getTemplateProxy().invoke(method, args, skeleton.__getPageContext());
        } catch (Throwable t) {
            CFLogs.APPLICATION_LOG.error(t);
            String message = t.getMessage() == null ? t.toString() : t.getMessage();
            return Response.serverError().entity(message).type("text/plain").build();
        }
        FusionContext fc = FusionContext.getCurrent();
        Map custom = fc == null ? null : fc.getRestCustomResponse();
        // The custom response is checked after the call and wins even over a non-null result.
        if (custom != null) {
            Response.ResponseBuilder rb = Response.status(Cast._int(value(custom, "STATUS")));
            Object content = value(custom, "CONTENT");
            if (content != null) {
                rb.entity(Cast._String(content));
            }
            Object headers = value(custom, "HEADERS");
            if (headers instanceof Map) {
                for (Iterator i = ((Map) headers).entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    rb.header(e.getKey().toString(), Cast._String(e.getValue()));
                }
            }
            return rb.build();
        }
        if (result == null) {
            return Response.noContent().build();
        }
        // No produces gives "". For "application/json, text/xml" only the first type is used.
        String type = produces.split(",")[0].trim();
        try {
            // XML is tested first, and "contains" matches both "application/xml" and "text/xml".
            if (type.toLowerCase().contains("xml")) {
                return Response.ok(XMLizerUtils.serializeXML(result, true), type).build();
            }
            boolean simple = result instanceof String || result instanceof Number || result instanceof Boolean;
            // With no type, a struct becomes application/json while "abc" becomes text/plain. A
            // JSON type sends even simple values as JSON.
            if (type.toLowerCase().contains("json") || (type.length() == 0 && !simple)) {
                return Response.ok(JSONUtils.serializeJSON(result, Boolean.FALSE, false, true), type.length() == 0 ? "application/json" : type).build();
            }
            return Response.ok(Cast._String(result), type.length() == 0 ? "text/plain" : type).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).type("text/plain").build();
        }
    }

    /** The value of the key whose trimmed upper-case text is name (RestSetResponse's rule). */
    private static Object value(Map m, String name) {
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // " status " and "Status" both match, non-String keys are ignored, and the first match
            // in map order wins.
            if (e.getKey() instanceof String && name.equals(((String) e.getKey()).trim().toUpperCase())) {
                return e.getValue();
            }
        }
        return null;
    }
}
