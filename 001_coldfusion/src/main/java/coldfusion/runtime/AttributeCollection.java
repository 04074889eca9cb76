package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

/**
 * The attributes of a tag or of component metadata (NAME, TYPE, PROPERTIES...), by
 * case-insensitive name.
 */
public class AttributeCollection extends CaseInsensitiveMap {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;
}
