package coldfusion.compiler;

/** A page encoding directive that differs from the encoding the page was read in. */
public class ConflictingEncodingSpecificationException extends ParseException {
    public String desiredEncoding;
    public String inputEncoding;

    /**
     * desiredEncoding is what the directive names; inputEncoding is the encoding the page was read
     * in.
     */
    public ConflictingEncodingSpecificationException(String desiredEncoding, String inputEncoding) {
        this.desiredEncoding = desiredEncoding;
        this.inputEncoding = inputEncoding;
    }
}
