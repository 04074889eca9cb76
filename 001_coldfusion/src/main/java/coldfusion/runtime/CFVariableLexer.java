package coldfusion.runtime;

/**
 * Reads CFML variable names.
 */
public final class CFVariableLexer {

    private CFVariableLexer() {
    }

    public static boolean isValidVariableName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
