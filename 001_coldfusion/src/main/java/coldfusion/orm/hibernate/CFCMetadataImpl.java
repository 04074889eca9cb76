package coldfusion.orm.hibernate;

import coldfusion.runtime.Cast;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the ORM knows of a persistent component: its properties and primary key fields. The
 * properties are its cfproperty tags (those of its base components first); names are looked up
 * without regard to case.
 */
public class CFCMetadataImpl {

    /** The persistent properties by name: their cfproperty attributes. */
    private final Map properties = new CaseInsensitiveMap();
    /** Property name as written, by name. */
    private final Map names = new CaseInsensitiveMap();
    private final List<String> pkFields = new ArrayList<String>();
    private final List<String> order = new ArrayList<String>();

    private final String entityName;

    /** metadata: the component's metadata (properties, extends). */
    public CFCMetadataImpl(Map metadata, String entityName) {
        this.entityName = entityName;
        add(metadata);
    }

    public String getEntityName() {
        return entityName;
    }

    private void add(Map metadata) {
        // Base components are added first. Their properties lead the order, and a subclass
        // property of the same name replaces the attributes but keeps the base's position.
        if (metadata.get("extends") instanceof Map) {
            add((Map) metadata.get("extends"));
        }
        Object[] props = (Object[]) metadata.get("properties");
        for (int i = 0; props != null && i < props.length; i++) {
            Map p = (Map) props[i];
            String name = String.valueOf(p.get("name"));
            // A property is left out only when persistent is given and false; when the attribute
            // is absent the property is persistent.
            if (p.get("persistent") != null && !Cast._boolean(p.get("persistent"))) {
                continue;
            }
            // The check runs before the put, so only a property's first declaration fixes its
            // place in the order.
            if (names.get(name) == null) {
                order.add(name);
            }
            properties.put(name, p);
            names.put(name, name);
            // An id redeclared by a subclass is counted once, so it cannot turn a single key into
            // a composite one.
            if ("id".equalsIgnoreCase(String.valueOf(p.get("fieldtype"))) && !isPKField(name)) {
                pkFields.add(name);
            }
        }
    }

    /** The persistent properties in their order of declaration: each one's attributes. */
    public List<Map> getProperties() {
        List<Map> list = new ArrayList<Map>();
        for (String name : order) {
            list.add((Map) properties.get(name));
        }
        return list;
    }

    public boolean hasCompositePrimaryKey() {
        // Two or more id fields make a composite key; none means no primary key at all.
        return pkFields.size() > 1;
    }

    public List<String> getPKFieldNames() {
        // This is the list itself, not a copy.
        return pkFields;
    }

    /** The primary key field of that name as written, or null when name is no primary key field. */
    public String getPKFieldName(String name) {
        return isPKField(name) ? (String) names.get(name) : null;
    }

    public boolean isPKField(String name) {
        for (String pk : pkFields) {
            if (pk.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Java class that the property's values have in Hibernate (String for an unknown property,
     * Object for a relation, whose values are the related entities).
     */
    public Class getPropertyType(String name) {
        Map p = (Map) properties.get(name);
        // Every relation fieldtype ("many-to-one", "one-to-many", "many-to-many") contains "-to-".
        if (p != null && String.valueOf(p.get("fieldtype")).toLowerCase().contains("-to-")) {
            return Object.class;
        }
        return p == null ? String.class : HibernateConfiguration.javaType(HibernateConfiguration.ormType(p));
    }

    /** The property's name as written, or null when the component has no such property. */
    public String getPropertyName(String name) {
        return (String) names.get(name);
    }
}
