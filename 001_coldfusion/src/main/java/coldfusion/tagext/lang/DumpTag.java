package coldfusion.tagext.lang;

import coldfusion.runtime.Cast;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;

/**
 * cfdump (and writeDump in script): writes a variable's contents, nested structs, arrays and
 * queries as HTML tables (format html) or indented text (format text), to the page or, with
 * output="console", to the server's console. top limits the rows of arrays and queries; abort ends
 * the page after the dump. show and hide list the struct keys (query columns) shown or left out,
 * keys limits the number of struct keys shown, showUDFs="no" leaves out functions; expand and
 * metainfo are taken, the dump being written whole and without query metadata.
 */
public final class DumpTag extends GenericTag {

    private Object var;
    private String label;
    private boolean html = true;
    private boolean console;
    /**
     * Integer.MAX_VALUE means no limit, here and for keys.
     */
    private int top = Integer.MAX_VALUE;
    private boolean abort;
    private String show;
    private String hide;
    private int keys = Integer.MAX_VALUE;
    private boolean showUDFs = true;

    public void setVar(Object var) {
        this.var = var;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFormat(String format) {
        html = !"text".equalsIgnoreCase(format);
    }

    public void setOutput(String output) {
        console = "console".equalsIgnoreCase(output);
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setHide(String hide) {
        this.hide = hide;
    }

    public void setKeys(int keys) {
        this.keys = keys;
    }

    public void setShowUDFs(boolean showUDFs) {
        this.showUDFs = showUDFs;
    }

    public void setExpand(boolean expand) {
    }

    public void setMetainfo(boolean metainfo) {
    }

    public int doStartTag() throws JspException {
        StringBuilder b = new StringBuilder();
        if (label != null) {
            b.append(html ? "<div class=\"cfdump_label\">" + escape(label) + "</div>" : label + "\n");
        }
        dump(b, var, "");
        try {
            if (console) {
                System.out.println(b);
            } else {
                pageContext.getOut().write(b.toString());
            }
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return abort ? SKIP_PAGE : EVAL_PAGE;
    }

    public void release() {
        // Restores every default, since a handler may be reused for another cfdump.
        var = label = show = hide = null;
        html = showUDFs = true;
        console = abort = false;
        top = keys = Integer.MAX_VALUE;
        super.release();
    }

    private void dump(StringBuilder b, Object v, String indent) {
        if (v instanceof QueryTable) {
            QueryTable q = (QueryTable) v;
            String[] cols = q.getColumnList();
            // top limits the rows of every query at any depth; a top of zero or less shows none.
            int rows = Math.min(top, q.getRecordCount());
            // One column more than the query's, for the row number.
            open(b, "query", cols.length + 1, indent);
            if (html) {
                b.append("<tr><th></th>");
                for (String c : cols) {
                    // show and hide apply only to the dumped variable itself; nested queries show
                    // every column.
                    if (shown(v, c)) {
                        b.append("<th>").append(escape(c)).append("</th>");
                    }
                }
                b.append("</tr>");
            }
            for (int r = 1; r <= rows; r++) {
                if (html) {
                    b.append("<tr><td>").append(r).append("</td>");
                }
                for (int c = 1; c <= cols.length; c++) {
                    if (!shown(v, cols[c - 1])) {
                        continue;
                    }
                    if (html) {
                        b.append("<td>");
                        dump(b, q.getField(r, c), indent);
                        b.append("</td>");
                    } else {
                        entry(b, "[" + r + "] " + cols[c - 1], q.getField(r, c), indent);
                    }
                }
                if (html) {
                    b.append("</tr>");
                }
            }
            close(b);
        } else if (v instanceof Map) {
            open(b, "struct", 2, indent);
            // Keys that differ only in case collapse to a single row.
            Map<String, Object> sorted = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            for (Object e : ((Map) v).entrySet()) {
                sorted.put(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
            }
            int n = 0;
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                // n counts only keys that pass the filters before it and only in the top-level
                // struct, so hidden keys and functions don't use up keys.
                if (shown(v, e.getKey()) && (showUDFs || !(e.getValue() instanceof UDFMethod)) && (v != var || n++ < keys)) {
                    entry(b, e.getKey(), e.getValue(), indent);
                }
            }
            close(b);
        } else if (v instanceof List) {
            List l = (List) v;
            open(b, "array", 2, indent);
            // Unlike show, hide and keys, top limits arrays at every depth.
            for (int i = 0; i < Math.min(top, l.size()); i++) {
                entry(b, String.valueOf(i + 1), l.get(i), indent);
            }
            close(b);
        } else {
            // Binary values show only their length.
            String s = v == null ? "[null]" : v instanceof byte[] ? "[binary " + ((byte[]) v).length + " bytes]" : Cast._String(v);
            b.append(html ? escape(s) : s + "\n");
        }
    }

    /** False for a key (column) of the dumped variable itself that show leaves out or hide names. */
    private boolean shown(Object v, String key) {
        // An identity test: a nested value that is the very object being dumped is filtered the
        // same way.
        return v != var || (show == null || listed(show, key)) && (hide == null || !listed(hide, key));
    }

    private static boolean listed(String list, String key) {
        // show="name, age" becomes ",name,age,", which contains ",age," for the key "Age".
        return ("," + list.replace(" ", "") + ",").toLowerCase().contains("," + key.toLowerCase() + ",");
    }

    private void open(StringBuilder b, String type, int span, String indent) {
        b.append(html ? "<table class=\"cfdump_" + type + "\"><tr><th colspan=\"" + span + "\">" + type + "</th></tr>" : type + "\n");
    }

    private void close(StringBuilder b) {
        if (html) {
            b.append("</table>");
        }
    }

    private void entry(StringBuilder b, String name, Object v, String indent) {
        if (html) {
            b.append("<tr><td>").append(escape(name)).append("</td><td>");
            dump(b, v, indent);
            b.append("</td></tr>");
        } else {
            b.append(indent).append("  ").append(name).append(": ");
            dump(b, v, indent + "  ");
        }
    }

    private static String escape(String s) {
        // The ampersand goes first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
