package coldfusion.compiler;

/** A tag that neither the tag library nor an import knows. */
public class TagInfoNotFoundException extends ParseException {
    public String tagName;

    public TagInfoNotFoundException(String tagName) {
        // The name as it was looked up.
        this.tagName = tagName;
    }
}
