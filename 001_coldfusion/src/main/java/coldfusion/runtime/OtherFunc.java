package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.util.Map;

/**
 * Built-in functions over client variables and query columns.
 */
public class OtherFunc {

    /** Deletes a client variable (not one of the scope's own); false when there was none. */
    public static boolean DeleteClientVariable(NeoPageContext pageContext, String name) {
        ClientScope client = clientScope(pageContext);
        // The scope's built-in variables are never deleted; they report false like a missing name.
        if (ClientScope.isBuiltIn(name) || !client.containsKey(name)) {
            return false;
        }
        client.remove(name);
        return true;
    }

    public static String GetClientVariablesList(NeoPageContext pageContext) {
        return clientScope(pageContext).getVariablesList();
    }

    private static ClientScope clientScope(NeoPageContext pageContext) {
        Map scope = pageContext.getScope("CLIENT");
        if (!(scope instanceof ClientScope)) {
            // No ClientScope means client variables are not enabled for this application.
            throw new ClientScope.ClientNotEnabledException();
        }
        return (ClientScope) scope;
    }

    /**
     * The values of a query column ("query.column", the query found by its name through the page)
     * joined by delimiter, each between two qualifiers.
     */
    public static String ValueList(NeoPageContext pageContext, String columnName, String delimiter, String qualifier) {
        // The last dot splits the name, so "a.b.col" reads column col of query a.b. A name with no
        // dot, or with a dot at the start, is an error.
        int dot = columnName.lastIndexOf('.');
        if (dot < 1)
            throw new Cast.ValueConversionException(columnName, "query column");
        QueryTable q = QueryFunction.query(pageContext.findAttribute(columnName.substring(0, dot).trim()));
        int col = QueryFunction.column(q, columnName.substring(dot + 1));
        StringBuilder sb = new StringBuilder();
        // A query without rows gives an empty string.
        for (int row = 1; row <= q.getRecordCount(); row++) {
            if (row > 1)
                sb.append(delimiter);
            sb.append(qualifier).append(Cast._String(q.getField(row, col))).append(qualifier);
        }
        return sb.toString();
    }
}
