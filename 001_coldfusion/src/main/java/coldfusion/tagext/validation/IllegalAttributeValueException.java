package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A tag attribute with a value the tag does not accept.
 */
public class IllegalAttributeValueException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public String tagName;
    public String attribute;
    public String value;

    /**
     * Leaves all three fields null and sets no message.
     */
    public IllegalAttributeValueException() {
    }

    public IllegalAttributeValueException(String tagName, String attribute, String value) {
        this.tagName = tagName;
        this.attribute = attribute;
        this.value = value;
        // The message is built once, here; a null part shows as "null".
        msg = "The value of the attribute " + attribute + " of the tag " + tagName + " is invalid: " + value + ".";
    }
}
