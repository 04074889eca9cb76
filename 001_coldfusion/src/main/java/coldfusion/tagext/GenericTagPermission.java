package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * Permission to use a tag, named by the tag.
 */
public class GenericTagPermission extends BasicPermission {

    public GenericTagPermission(String name) {
        // BasicPermission takes a non-null, non-empty name. FileTag passes "cffile".
        super(name);
    }
}
