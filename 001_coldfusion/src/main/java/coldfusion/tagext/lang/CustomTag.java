package coldfusion.tagext.lang;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;

import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.TemplateCache;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplatePage;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

/**
 * Runs a custom tag: a CFML template called as a tag (cf_name, or cfmodule with TEMPLATE or
 * NAME). The template runs in a variables scope of its own, with the scopes attributes, caller and
 * thisTag; with an end tag it runs again after the body (thisTag.executionMode "end", the body's
 * output in thisTag.generatedContent). cfexit ends a run: exitTemplate, exitTag (no body or end
 * run follows) or loop (the body and the end run again).
 */
public class CustomTag extends IncludeTag implements BodyTag, DynamicAttributes {

    /** cfexit; outside a custom tag's template it ends the page as cfabort does. */
    public static class ExitException extends AbortException {
        private static final long serialVersionUID = 1L;
        /**
         * Compared case-insensitively against "exittemplate", "exittag" and "loop".
         */
        public final String method;

        public ExitException(String method) {
            this.method = method;
        }
    }

    /** The tag's name as the page writes it ("cf_hello", "t:hello", "cfmodule"). */
    protected String tagName;
    /** The template's file name from the tag info ("hello.cfm"); null for cfmodule. */
    protected String templateName;
    private boolean hasEndTag;
    private String moduleTemplate;
    private String moduleName;
    private final Struct attributes = new Struct();
    private Struct thisTag;
    private EvaluateFunction body;

    /** What the page says of the tag: its name, its template's file name, whether it has an end tag. */
    public void setTagInfo(String tagName, String templateName, boolean hasEndTag) {
        this.tagName = tagName;
        this.templateName = templateName;
        this.hasEndTag = hasEndTag;
    }

    /** An attribute: cfmodule's TEMPLATE and NAME choose the template, ATTRIBUTECOLLECTION adds its keys. */
    public void setDynamicAttribute(String uri, String name, Object value) {
        // setTagInfo must come before the attributes; otherwise TEMPLATE and NAME land in
        // attributes as ordinary keys.
        boolean module = "cfmodule".equalsIgnoreCase(tagName);
        if (module && "template".equalsIgnoreCase(name)) {
            moduleTemplate = Cast._String(value);
        } else if (module && "name".equalsIgnoreCase(name)) {
            moduleName = Cast._String(value);
        } else if ("attributecollection".equalsIgnoreCase(name) && value instanceof Map) {
            ((Map<Object, Object>) value).forEach(attributes::putIfAbsent);
        } else {
            attributes.put(name, value);
        }
    }

    /** "CF_HELLO" for cf_hello and for cfmodule with template="hello.cfm" or name="a.hello". */
    public String getTagPublicName() {
        String name = tagName;
        if ("cfmodule".equalsIgnoreCase(tagName) && (moduleTemplate != null || moduleName != null)) {
            // template="/x/hello.cfm" gives "hello"; name="a.hello" gives "hello", and a name
            // without a dot is taken whole.
            name = moduleTemplate != null ? new File(moduleTemplate).getName().replaceFirst("(?i)\\.cfm$", "")
                    : moduleName.substring(moduleName.lastIndexOf('.') + 1);
            name = "cf_" + name;
        }
        return name.toUpperCase();
    }

    public int doStartTag() throws JspException {
        File file = templateFile();
        try {
            // A missing template or an unresolvable path both end as MissingInclude.
            location = file.getCanonicalPath();
            body = TemplateCache.get(file);
        } catch (IOException e) {
            throw new CustomException("MissingInclude", "Could not find the template of the custom tag "
                    + getTagPublicName() + ".", file.getPath(), null, null);
        }
        thisTag = new Struct();
        thisTag.put("executionMode", "start");
        thisTag.put("hasEndTag", Boolean.valueOf(hasEndTag));
        thisTag.put("generatedContent", "");
        // The context is made first; the template page needs it, and it must know the page it
        // runs.
        NeoPageContext context = pageContext.customTagContext(attributes, thisTag);
        template = new TemplatePage(location, body);
        template.parent = this;
        template.pageContext = context;
        context.setPage(template);
        String exit = run();
        // exittag in the start run skips both the body and the end run, even with an end tag.
        return hasEndTag && !"exittag".equalsIgnoreCase(exit) ? EVAL_BODY_BUFFERED : SKIP_BODY;
    }

    /** The end run, after the body; its output, then the generated content, go to the page. */
    public int doAfterBody() throws JspException {
        // The buffered body moves into generatedContent and the buffer is emptied, so a loop run
        // starts clean; the end run may change it before it is written.
        thisTag.put("generatedContent", bodyContent.getString());
        bodyContent.clearBody();
        thisTag.put("executionMode", "end");
        String exit = run();
        try {
            template.pageContext.getOut().write(Cast._String(thisTag.get("generatedContent")));
        } catch (IOException e) {
            throw new JspException(e);
        }
        // Reset so the next loop pass does not write this content again.
        thisTag.put("generatedContent", "");
        return "loop".equalsIgnoreCase(exit) ? EVAL_BODY_AGAIN : SKIP_BODY;
    }

    /** Runs the template once; the cfexit method that ended it, or null. */
    private String run() {
        try {
            body.evaluate((TemplatePage) template, null);
            return null;
        } catch (ExitException e) {
            return e.method;
        }
    }

    /** The template file: found from the calling template's folder, the web root, then the server's CustomTags. */
    protected File templateFile() {
        // The calling page must be a CfJspPage with a path; without one the caller's folder is
        // skipped.
        String caller = ((CfJspPage) pageContext.getPage()).getPagePath();
        File callerDir = caller == null ? null : new File(caller).getParentFile();
        // TEMPLATE is resolved directly, as cfinclude resolves it, without the search below, and
        // takes precedence over NAME.
        if (moduleTemplate != null) {
            return webFile(callerDir, moduleTemplate);
        }
        String name = moduleName != null ? moduleName.replace('.', '/') + ".cfm" : templateName;
        if (name == null) {
            throw new CustomException("Application", "The tag CFMODULE needs a TEMPLATE or a NAME attribute.",
                    null, null, null);
        }
        String root = pageContext.getServletContext() == null ? null : pageContext.getServletContext().getRealPath("/");
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        // With NAME the caller's folder is skipped: name="a.hello" is looked for as a/hello.cfm
        // under the web root, then CustomTags.
        File[] dirs = { moduleName != null ? null : callerDir, root == null ? null : new File(root),
            runtime == null ? null : new File(runtime.getRootDir(), "CustomTags") };
        for (int i = 0; i < dirs.length; i++) {
            // Only CustomTags (index 2) is searched in subfolders; the first match in listing
            // order wins.
            File f = dirs[i] == null ? null : find(dirs[i], name, i == 2);
            if (f != null) {
                return f;
            }
        }
        throw new CustomException("Application", "Cannot find the template of the custom tag "
                + getTagPublicName() + ".", "It was looked for as " + name + ".", null, null);
    }

    /** A path as cfinclude takes it: from the web root when it starts with a slash, else from dir. */
    protected File webFile(File dir, String path) {
        // A leading backslash counts as rooted too.
        if (path.startsWith("/") || path.startsWith("\\")) {
            String real = pageContext.getServletContext() == null ? null : pageContext.getServletContext().getRealPath(path);
            // When the web root has no real path the path is used as written.
            return new File(real != null ? real : path);
        }
        return new File(dir, path);
    }

    /** name in dir, or (deep) in a folder below it; null when absent. */
    private static File find(File dir, String name, boolean deep) {
        File f = new File(dir, name);
        if (f.isFile()) {
            return f;
        }
        File[] subs = deep ? dir.listFiles(File::isDirectory) : null;
        for (int i = 0; subs != null && i < subs.length; i++) {
            if ((f = find(subs[i], name, true)) != null) {
                return f;
            }
        }
        return null;
    }
}
