package coldfusion.tagext.lang;

import coldfusion.server.RegistryService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * cfregistry, through the registry service: get (the entry's value into variable; "" for an
 * entry the branch lacks), getall (the query name of entry, type and value, in the order sort
 * gives: "entry", "type" or "value", each asc or desc), set (the entry's type, String by
 * default, and value; type Key makes the sub-branch entry) and delete (the entry, or the branch
 * with no entry). A missing branch is the service's "Node Not Found".
 */
public class RegistryTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfregistry");
    /**
     * getall queries the types in this order, and it is the row order when no sort is given.
     */
    private static final String[] TYPES = { "Key", "String", "DWORD" };

    private String action;
    private String branch;
    private String entry;
    private String variable;
    private String type;
    private String name;
    private String sort;
    private String value;

    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String s) { action = s; }
    public void setBranch(String s) { branch = s; }
    public void setEntry(String s) { entry = s; }
    public void setVariable(String s) { variable = s; }
    public void setType(String s) { type = s; }
    public void setName(String s) { name = s; }
    public void setSort(String s) { sort = s; }
    public void setValue(String s) { value = s; }

    public int doStartTag() throws JspException {
        RegistryService rs = ServiceFactory.getRegistryService();
        String a = action.toLowerCase();
        if (a.equals("get")) {
            Object v = rs.get(branch, required("entry", entry), type == null ? "String" : type);
            // A null value can mean a missing entry or a missing branch. A null from getAll is
            // taken as the branch missing; a missing entry alone reads as "".
            if (v == null && rs.getAll(branch, "Key") == null) {
                throw new RegistryException("Node Not Found");
            }
            pageContext.setAttribute(required("variable", variable), v == null ? "" : v);
        } else if (a.equals("getall")) {
            List rows = new ArrayList();
            // With type Any or none, all three types are queried. A type outside TYPES gives an
            // empty query.
            for (int t = 0; t < TYPES.length; t++) {
                if (type == null || type.equalsIgnoreCase("Any") || type.equalsIgnoreCase(TYPES[t])) {
                    Map all = rs.getAll(branch, TYPES[t]);
                    if (all == null) {
                        throw new RegistryException("Node Not Found");
                    }
                    for (Iterator i = all.entrySet().iterator(); i.hasNext();) {
                        Map.Entry e = (Map.Entry) i.next();
                        rows.add(new Object[] { e.getKey(), TYPES[t], e.getValue() });
                    }
                }
            }
            if (sort != null) {
                // The sort is stable, so rows that tie on every key keep the Key, String, DWORD
                // order. A bad sort key is reported only once two rows are compared.
                Collections.sort(rows, (x, y) -> compare(sort.split(","), (Object[]) x, (Object[]) y));
            }
            // The columns are fixed here, in the same order as each row array: entry, type, value.
            QueryTable query = new QueryTable(0, new String[] { "entry", "type", "value" });
            for (int i = 0; i < rows.size(); i++) {
                query.addRow((Object[]) rows.get(i));
            }
            pageContext.setAttribute(required("name", name), query);
        } else if (a.equals("set")) {
            // A missing value is stored as "", and a missing type as String.
            rs.set(branch, required("entry", entry), value == null ? "" : value, type == null ? "String" : type);
        } else if (a.equals("delete")) {
            rs.delete(branch, entry);
        } else {
            throw new IllegalAttributeValueException("cfregistry", "action", action);
        }
        return SKIP_BODY;
    }

    /** Orders two rows by the sort keys ("entry desc, value"), the texts compared without regard to case. */
    private static int compare(String[] keys, Object[] x, Object[] y) {
        for (int k = 0; k < keys.length; k++) {
            // For example, "entry desc" gives ["entry", "desc"]. Any second word other than "desc"
            // sorts ascending, and an empty key is rejected as an invalid sort.
            String[] words = keys[k].trim().toLowerCase().split("\\s+");
            int column = words[0].equals("entry") ? 0 : words[0].equals("type") ? 1 : words[0].equals("value") ? 2 : -1;
            if (column < 0) {
                throw new IllegalAttributeValueException("cfregistry", "sort", keys[k]);
            }
            // Values are compared as text, so the DWORD "10" sorts before "9".
            int c = String.valueOf(x[column]).compareToIgnoreCase(String.valueOf(y[column]));
            if (c != 0) {
                return words.length > 1 && words[1].equals("desc") ? -c : c;
            }
        }
        return 0;
    }

    /** The attribute's value; a missing one is the tag's attribute error. */
    private static String required(String attribute, String v) {
        if (v == null) {
            throw new CFMLTagLibrary.MissingAttributeException("cfregistry", attribute);
        }
        return v;
    }

    public void release() {
        // All attributes are reset, so a reused tag instance starts with none set.
        action = branch = entry = variable = type = name = sort = value = null;
        super.release();
    }
}
