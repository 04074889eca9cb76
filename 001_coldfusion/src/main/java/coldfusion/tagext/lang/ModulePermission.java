package coldfusion.tagext.lang;

import java.security.BasicPermission;

/**
 * Permission to call a CFML module (custom tag), named by its template.
 */
public class ModulePermission extends BasicPermission {
    private static final long serialVersionUID = 1L;

    /**
     * The name is the module's template, and BasicPermission's name matching applies, including a
     * trailing "*" wildcard.
     */
    public ModulePermission(String name) {
        super(name);
    }
}
