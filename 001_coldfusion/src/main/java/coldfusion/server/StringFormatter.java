package coldfusion.server;

import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * String formatting for the HTML, XML, JavaScript and script-conversion functions.
 */
public class StringFormatter {

    /** Single line breaks become spaces, a blank line between paragraphs becomes a paragraph tag. */
    public static String paragraphFormat(String s) {
        // "\r\n" and lone "\r" become "\n" first, so "\r\n\r\n" counts as one blank line.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        // For example, "a\nb\n\nc" becomes "a b\n<P>\nc". The lookarounds keep the line breaks on
        // either side of each inserted <P>.
        return s.replaceAll("\n\n+", "\n<P>\n").replaceAll("(?<!<P>)\n(?!<P>)", " ");
    }

    public static String htmlCodeFormat(String html, double version) {
        return "<PRE>" + htmlEditFormat(html, version) + "</PRE>";
    }

    /**
     * Escapes the HTML special characters; version 3.2 also writes every character past ASCII as
     * a numeric character reference.
     */
    public static String htmlEditFormat(String html, double version) {
        // The builder leaves room for a few escapes beyond the input length and grows if more are
        // needed.
        StringBuilder sb = new StringBuilder(html.length() + 16);
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    // Only a version of exactly 3.2 escapes non-ASCII characters: 'é' (233)
                    // becomes "&#233;". Any other version leaves such characters as they are.
                    if (c > 127 && version == 3.2)
                        sb.append("&#").append((int) c).append(';');
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String xmlFormat(String s) {
        return xmlFormat(s, false);
    }

    /** With escapeNewSet, line feeds, carriage returns and tabs are written as references too. */
    public static String xmlFormat(String s, boolean escapeNewSet) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                // With escapeNewSet, "\n" becomes "&#xa;", "\r" becomes "&#xd;" and "\t" becomes
                // "&#x9;", in lower-case hex.
                case '\n': case '\r': case '\t':
                    if (escapeNewSet)
                        sb.append("&#x").append(Integer.toHexString(c)).append(';');
                    else
                        sb.append(c);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String jsStringFormat(String s) {
        // Each character is looked at once, so a backslash added here is never escaped again: it's
        // becomes it\'s.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * JavaScript (or, with asFormat, ActionScript) statements that rebuild obj in a variable
     * named varName. A query becomes a WddxRecordset when wddxFormat is set (JavaScript only),
     * else an object of column arrays.
     */
    public static String scriptFormat(Object obj, String varName, boolean wddxFormat, boolean asFormat) {
        StringBuilder sb = new StringBuilder();
        // WDDX recordsets are JavaScript only, so asFormat turns wddxFormat off.
        script(sb, obj, varName, wddxFormat && !asFormat, asFormat);
        return sb.toString();
    }

    private static void script(StringBuilder sb, Object obj, String name, boolean wddx, boolean as) {
        if (obj instanceof Number) {
            sb.append(name).append(" = ").append(Cast._String(obj)).append(";\n");
        } else if (obj instanceof Boolean) {
            sb.append(name).append(" = ").append(((Boolean) obj).booleanValue()).append(";\n");
        } else if (obj instanceof Date) {
            // The Calendar uses the JVM's default time zone. MONTH counts from 0, like the
            // JavaScript Date constructor, so March is written as 2.
            Calendar c = Calendar.getInstance();
            c.setTime((Date) obj);
            sb.append(name).append(" = new Date(").append(c.get(Calendar.YEAR)).append(", ")
                    .append(c.get(Calendar.MONTH)).append(", ").append(c.get(Calendar.DAY_OF_MONTH)).append(", ")
                    .append(c.get(Calendar.HOUR_OF_DAY)).append(", ").append(c.get(Calendar.MINUTE)).append(", ")
                    .append(c.get(Calendar.SECOND)).append(");\n");
        } else if (obj instanceof QueryTable) {
            QueryTable q = (QueryTable) obj;
            String[] cols = q.getColumnList();
            int rows = q.getRecordCount();
            sb.append(name).append(wddx ? " = new WddxRecordset();\n" : " = new Object();\n");
            for (int c = 0; c < cols.length; c++) {
                // Column names are lower-cased and escaped.
                String col = name + "[\"" + jsStringFormat(cols[c].toLowerCase()) + "\"]";
                sb.append(col).append(" = new Array();\n");
                // Query rows and columns count from 1, and the script arrays from 0, so row 1 goes
                // to [0].
                for (int r = 1; r <= rows; r++)
                    script(sb, q.getField(r, c + 1), col + "[" + (r - 1) + "]", wddx, as);
            }
        } else if (obj instanceof Map) {
            sb.append(name).append(" = new Object();\n");
            for (Iterator it = ((Map) obj).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Keys are lower-cased. Two keys differing only in case write the same property,
                // and the one written later wins.
                script(sb, e.getValue(), name + "[\"" + jsStringFormat(String.valueOf(e.getKey()).toLowerCase()) + "\"]", wddx, as);
            }
        } else if (obj instanceof List) {
            List list = (List) obj;
            sb.append(name).append(" = new Array();\n");
            for (int i = 0; i < list.size(); i++)
                script(sb, list.get(i), name + "[" + i + "]", wddx, as);
        } else {
            // Anything else, strings included, is written as a quoted, escaped string.
            sb.append(name).append(" = \"").append(jsStringFormat(Cast._String(obj))).append("\";\n");
        }
    }
}
