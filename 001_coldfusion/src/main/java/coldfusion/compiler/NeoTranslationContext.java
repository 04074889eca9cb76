package coldfusion.compiler;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.jsp.tagext.TagInfo;

import coldfusion.jsp.JSTTagInfo;
import coldfusion.runtime.CFPage;
import coldfusion.tagext.validation.CFMLTagLibrary;

/**
 * What the compiler knows while it translates one page: the page file, the tag library, the
 * class it generates and its counters.
 */
public class NeoTranslationContext {

    private final File pageFile;
    private final String className;
    private final JSTranslationContext jsContext = new JSTranslationContext();
    private final Set<String> pageVariables = new LinkedHashSet<String>();
    private Class baseClass = CFPage.class;
    private int tempCounter;
    private int tagCount;
    private int implicitArrayStructCount;
    private int clientBlockCount;

    /** The context of the page in pageFile, translated into the class className. */
    public NeoTranslationContext(File pageFile, String className) {
        this.pageFile = pageFile;
        this.className = className;
    }

    public File getPageFile() {
        return pageFile;
    }

    /** A tag of the library, a custom tag (cf_name) or a tag of an imported library (prefix:name). */
    public boolean isKnownTag(String tagName) {
        return isKnownTagNoCustom(tagName) || isCustomTag(tagName);
    }

    /** Like isKnownTag, but custom tags do not count. */
    public boolean isKnownTagNoCustom(String tagName) {
        return CFMLTagLibrary.isCFTag(tagName);
    }

    private static boolean isCustomTag(String tagName) {
        String name = tagName.toLowerCase();
        return (name.startsWith("cf_") && name.length() > 3)
            || (name.startsWith("cfa_") && name.length() > 4)
            || (name.indexOf(':') > 0 && name.indexOf(':') < name.length() - 1);
    }

    /**
     * The library's TagInfo of tagName, or for a custom or imported tag a JSTTagInfo naming its
     * template ("cf_greet" and "lib:greet" are run from greet.cfm). An unknown tag is an error.
     */
    public TagInfo getTagInfo(String tagName) {
        TagInfo info = CFMLTagLibrary.getTagInfo(tagName);
        if (info != null) {
            return info;
        }
        if (isCustomTag(tagName)) {
            int colon = tagName.indexOf(':');
            String name = (colon > 0) ? tagName.substring(colon + 1) : tagName.substring(tagName.indexOf('_') + 1);
            String handler = (colon > 0) ? "coldfusion.tagext.lang.ImportedTag" : "coldfusion.tagext.lang.CustomTag";
            return new JSTTagInfo(tagName, handler, name + ".cfm");
        }
        throw new TagInfoNotFoundException(tagName);
    }

    /** Never null. */
    public JSTranslationContext getJSTranslationContext() {
        return jsContext;
    }

    public void incrementClientBlockCount() {
        clientBlockCount++;
    }

    public int getClientBlockCount() {
        return clientBlockCount;
    }

    /** The class the page's class extends: CFPage, or CFComponent/CFInterface for a component. */
    public void setBaseClass(Class base) {
        baseClass = base;
    }

    public Class getBaseClass() {
        return baseClass;
    }

    public String getClassName() {
        return className;
    }

    /** Names a variable that the page reads through its own field (see InstanceFieldReference). */
    public void declarePageVariable(String name) {
        pageVariables.add(name);
    }

    /** The page variables in the order they were declared. */
    public Set<String> getPageVariables() {
        return pageVariables;
    }

    /** A new number on each call, for names that must not repeat within the page. */
    public int getTempCounter() {
        return tempCounter++;
    }

    /** A new number on each call: each tag's own number. */
    public int getTagCount() {
        return tagCount++;
    }

    /** A new number on each call, for the implicit array and struct variables. */
    public int getImplicitArrayStructCount() {
        return implicitArrayStructCount++;
    }
}
