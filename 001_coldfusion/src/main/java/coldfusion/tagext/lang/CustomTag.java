package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;

/**
 * Runs a custom tag: a CFML template called as a tag (cf_name).
 */
public class CustomTag extends GenericTag {
}
