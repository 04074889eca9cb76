package coldfusion.runtime;

/**
 * Built-in functions over client variables and query columns.
 */
public class OtherFunc {

    public static boolean DeleteClientVariable(NeoPageContext pageContext, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String GetClientVariablesList(NeoPageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String ValueList(NeoPageContext pageContext, String columnName, String delimiter, String qualifier) {
        throw new UnsupportedOperationException("not written yet");
    }
}
