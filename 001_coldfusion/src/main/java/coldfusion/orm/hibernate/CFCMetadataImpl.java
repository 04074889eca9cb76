package coldfusion.orm.hibernate;

import java.util.List;

/**
 * What the ORM knows of a persistent component: its properties and primary key fields.
 */
public class CFCMetadataImpl {

    public boolean hasCompositePrimaryKey() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<String> getPKFieldNames() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getPKFieldName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isPKField(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Class getPropertyType(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getPropertyName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
