package coldfusion.util;

import java.util.UUID;

/**
 * Makes unique ids.
 */
public class UUIDUtils {

    /**
     * A random id in upper case: with cfFormat its groups are 8-4-4-16 (35 characters), else the
     * usual 8-4-4-4-12 (36 characters).
     */
    public static String createUUID(boolean cfFormat) {
        String id = UUID.randomUUID().toString().toUpperCase();
        // Index 23 is the fourth hyphen, so dropping it joins the last two groups.
        return cfFormat ? id.substring(0, 23) + id.substring(24) : id;
    }
}
