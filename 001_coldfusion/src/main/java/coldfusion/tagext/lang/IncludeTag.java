package coldfusion.tagext.lang;

import coldfusion.runtime.CfJspPage;
import coldfusion.tagext.GenericTag;

/**
 * The cfinclude tag.
 */
public class IncludeTag extends GenericTag {

    /** The page of the included template and its canonical path, once the tag has found it. */
    protected CfJspPage template;
    protected String location;

    /** The page this tag includes. */
    public CfJspPage getTemplate() {
        // Null until the tag has found the template. The same holds for the canonical location.
        return template;
    }

    /** The canonical path of the included template. */
    public String getCanonicalLocation() {
        return location;
    }
}
