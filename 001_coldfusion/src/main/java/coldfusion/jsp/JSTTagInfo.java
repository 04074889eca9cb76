package coldfusion.jsp;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * The tag info of a tag written in CFML (a custom tag or a tag of an imported library): the
 * template that implements it. Such a tag takes any attribute and may have a body.
 */
public class JSTTagInfo extends TagInfo {

    private final String templateName;

    /** tagName as the page writes it ("cf_greet", "lib:greet"), run by handlerClass from templateName. */
    public JSTTagInfo(String tagName, String handlerClass, String templateName) {
        // No attributes are declared, and the final true turns on dynamic attributes, so any
        // attribute is accepted. BODY_CONTENT_JSP lets the tag have a body.
        super(tagName, handlerClass, BODY_CONTENT_JSP, null, null, null, new TagAttributeInfo[0],
              null, null, null, null, true);
        this.templateName = templateName;
    }

    /** The file name of the template that implements the tag ("greet.cfm"). */
    public String getTemplateName() {
        return templateName;
    }
}
