package coldfusion.tagext.lang;

import java.io.File;
import java.util.Map;

import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.CustomException;

/**
 * Runs a tag of a CFML tag library imported with cfimport (prefix:name): the template name.cfm
 * of the library's folder.
 */
public class ImportedTag extends CustomTag {

    protected File templateFile() {
        // The lookup key is the part of the tag name before the colon, upper-cased. A library
        // stored under a lower-case prefix is never found, and the tag name must contain a colon.
        String prefix = tagName.substring(0, tagName.indexOf(':')).toUpperCase();
        Map libraries = ((CfJspPage) pageContext.getPage()).tagLibraries;
        File dir = libraries == null ? null : (File) libraries.get(prefix);
        if (dir == null) {
            throw new CustomException("Application", "No tag library is imported with the prefix " + prefix + ".",
                    null, null, null);
        }
        // The template is resolved inside the library's folder, not the calling page's folder.
        return new File(dir, templateName);
    }
}
