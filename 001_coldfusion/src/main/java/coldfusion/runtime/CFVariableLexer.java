package coldfusion.runtime;

/**
 * Reads CFML variable names.
 */
public final class CFVariableLexer {

    private CFVariableLexer() {
    }

    /**
     * A name as IsDefined takes it: identifiers joined by dots (letters, digits, _ and $, not
     * starting with a digit; a part after a dot may start with one), no brackets or blanks.
     */
    public static boolean isValidVariableName(String name) {
        if (name == null || name.length() == 0)
            return false;
        // Limit -1 keeps empty parts, so ".a", "a." and "a..b" are rejected.
        String[] parts = name.split("\\.", -1);
        for (int p = 0; p < parts.length; p++) {
            String part = parts[p];
            if (part.length() == 0)
                return false;
            // Only the first part is held to a start character: "a.1b" passes, "1a.b" does not.
            if (p == 0 && !Character.isJavaIdentifierStart(part.charAt(0)))
                return false;
            for (int i = 0; i < part.length(); i++)
                if (!Character.isJavaIdentifierPart(part.charAt(i)) || Character.isIdentifierIgnorable(part.charAt(i)))
                    return false;
        }
        return true;
    }
}
