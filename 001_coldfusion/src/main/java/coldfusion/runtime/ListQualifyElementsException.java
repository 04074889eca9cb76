package coldfusion.runtime;

/**
 * The elements argument of ListQualify is neither char nor all.
 */
public class ListQualifyElementsException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public String elements;

    public ListQualifyElementsException(String elements) {
        this.elements = elements;
    }
}
