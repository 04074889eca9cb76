package coldfusion.runtime;

import coldfusion.compiler.TemplateCache;
import coldfusion.util.Key;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads component metadata.
 */
public final class MetadataUtils {

    private MetadataUtils() {
    }

    /**
     * Collects the cfproperty entries of a component's metadata, those of its base components
     * included, into the metadata's PROPERTY_STRUCT entry (property name to its attributes).
     */
    public static void getAllProperties(AttributeCollection metadata) {
        List chain = new ArrayList();
        // Follows extends up to the root. Inserting at index 0 puts the root first in chain and
        // the given component last.
        for (Map m = metadata; m != null; m = (Map) m.get("extends")) {
            chain.add(0, m);
        }
        Struct all = new Struct();
        // base components first, so that a component's own property replaces an inherited one
        for (int i = 0; i < chain.size(); i++) {
            Object[] properties = (Object[]) ((Map) chain.get(i)).get(Key.PROPERTIES);
            // A component without cfproperty entries has no PROPERTIES array and adds nothing.
            for (int j = 0; properties != null && j < properties.length; j++) {
                Object name = ((Map) properties[j]).get(Key.NAME);
                if (name != null) {
                    all.put(name.toString(), properties[j]);
                }
            }
        }
        // Stored on the given metadata only; the maps of the base components are left unchanged.
        metadata.put(Key.PROPERTY_STRUCT, all);
    }

    /** The metadata of the component in file, read without making an instance. */
    public static AttributeCollection getBasicComponentMetadata(File file, NeoPageContext pageContext, String name) {
        String n = name;
        if (n == null) {
            n = file.getName();
            // By default the name is the file name cut at its last '.'; for example, "Foo.cfc"
            // gives "Foo". A name without '.' is used whole.
            n = n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
        }
        try {
            return TemplateCache.get(file).componentMetadata(n, file.getCanonicalPath());
        } catch (java.io.IOException e) {
            // A path that cannot be resolved is reported as the component n not being found.
            throw new TemplateProxyFactory.ComponentNotFoundException(n);
        } catch (coldfusion.compiler.ParseException e) {
            throw new NeoException(e);
        }
    }
}
