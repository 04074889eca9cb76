package coldfusion.tagext.lang;

/**
 * Runs a tag of a CFML tag library imported with cfimport (prefix:name).
 */
public class ImportedTag extends CustomTag {
}
