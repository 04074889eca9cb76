package coldfusion.pdf;

import coldfusion.runtime.Struct;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the field names of a PDF form post ("a[0].b[1]") into nested values.
 */
public class PDFFormFieldNamesConverter {

    /** One part of a name: the key and an optional index. */
    private static final Pattern PART = Pattern.compile("([^\\[\\]]+)(\\[\\d+\\])?");

    /** The converted fields by their first part, in the order first seen. */
    private final Map converted = new LinkedHashMap();

    public PDFFormFieldNamesConverter() {
    }

    /**
     * Whether the name could be taken apart and its value was recorded: "FORM1[0].NAME[0]" = v
     * becomes FORM1 = {NAME: v} (the indices dropped). A name without an index, or with a part
     * that is not KEY or KEY[n], is left alone.
     */
    public boolean extractFieldDetail(String name, String value) {
        // Only one part needs an index; "A.B[0]" is taken apart too.
        if (name.indexOf('[') < 0) {
            return false;
        }
        // The -1 keeps empty parts, so "A[0]." fails to match below instead of passing as "A[0]".
        String[] parts = name.split("\\.", -1);
        String[] keys = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Matcher m = PART.matcher(parts[i]);
            if (!m.matches()) {
                return false;
            }
            keys[i] = m.group(1);
        }
        // The top level is a LinkedHashMap and every nested level is a Struct.
        Map container = converted;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = container.get(keys[i]);
            // A leaf already stored at this key is replaced by a Struct. For example, "A[0]"=v
            // then "A[0].B[0]"=w leaves A = {B: w}.
            if (!(next instanceof Map)) {
                next = new Struct();
                container.put(keys[i], next);
            }
            container = (Map) next;
        }
        // Because indices are dropped, "A[0].B[0]" and "A[1].B[0]" both land on A.B, and the later
        // value wins.
        container.put(keys[keys.length - 1], value);
        return true;
    }

    public Map getConvertedMap() {
        return converted;
    }
}
