package coldfusion.tagext.lang;

import coldfusion.runtime.CfJspPage;
import coldfusion.tagext.GenericTag;

/**
 * The cfinclude tag.
 */
public class IncludeTag extends GenericTag {

    /** The page this tag includes. */
    public CfJspPage getTemplate() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The canonical path of the included template. */
    public String getCanonicalLocation() {
        throw new UnsupportedOperationException("not written yet");
    }
}
