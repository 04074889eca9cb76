package coldfusion.jsp;

/**
 * The tag info of a tag written in CFML (a custom tag or a tag of an imported library): the
 * template that implements it.
 */
public class JSTTagInfo {
}
