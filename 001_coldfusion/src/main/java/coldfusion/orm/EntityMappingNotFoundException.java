package coldfusion.orm;

import coldfusion.runtime.ApplicationException;

/**
 * No ORM entity is mapped for the component.
 */
public class EntityMappingNotFoundException extends ApplicationException {

    /**
     * The component's name, or the text "null" when the value was no component.
     */
    public String cfcName;

    public EntityMappingNotFoundException(String cfcName) {
        this.cfcName = cfcName;
    }
}
