package coldfusion.tagext.validation;

/**
 * Checks that a string is a WDDX packet.
 */
public class WddxValidator {

    public void validate(String packet) {
        throw new UnsupportedOperationException("not written yet");
    }
}
