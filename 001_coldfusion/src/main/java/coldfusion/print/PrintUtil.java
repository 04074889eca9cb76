package coldfusion.print;

import java.util.ArrayList;

/**
 * Text helpers for the cfprint error messages.
 */
public class PrintUtil {

    /** The Java print attribute names that a cfprint attribute of another name sets. */
    private static final String[][] CF_NAMES = {
        { "media", "paper" }, { "orientation-requested", "orientation" }, { "page-ranges", "pages" }
    };

    /** The names as one readable list, for error messages only. */
    public static String toDisplayString(ArrayList names) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            // There is no separator before the first name, and an empty list gives "".
            b.append(i == 0 ? "" : ", ").append(names.get(i));
        }
        return b.toString();
    }

    /** The Java print attribute names turned into the cfprint attribute names. */
    public static String toCFAttributeNames(ArrayList attributeNames) {
        ArrayList names = new ArrayList();
        for (int i = 0; i < attributeNames.size(); i++) {
            // String.valueOf turns a null element into "null".
            String name = String.valueOf(attributeNames.get(i));
            // No target name is also a source name, so at most one rename happens even without a
            // break. Names missing from the table pass through unchanged.
            for (int j = 0; j < CF_NAMES.length; j++) {
                if (CF_NAMES[j][0].equals(name)) {
                    name = CF_NAMES[j][1];
                }
            }
            names.add(name);
        }
        return toDisplayString(names);
    }
}
