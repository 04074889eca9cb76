package coldfusion.filter;

/**
 * Decodes the hidden fields a cfgrid posts into the form scope.
 */
public class GridFieldProcessor {

    public static void decode(FormScope form, String fieldName) {
        throw new UnsupportedOperationException("not written yet");
    }
}
