package coldfusion.pdf;

import java.util.Map;

/**
 * Turns the field names of a PDF form post ("a[0].b[1]") into nested values.
 */
public class PDFFormFieldNamesConverter {

    public PDFFormFieldNamesConverter() {
    }

    /** Whether the name could be taken apart and its value was recorded. */
    public boolean extractFieldDetail(String name, String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getConvertedMap() {
        throw new UnsupportedOperationException("not written yet");
    }
}
