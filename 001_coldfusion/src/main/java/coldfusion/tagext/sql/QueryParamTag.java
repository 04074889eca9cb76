package coldfusion.tagext.sql;

import java.io.IOException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cfqueryparam tag: writes '?' (one per list element for a list) into the enclosing query's
 * SQL and binds its value, typed by cfsqltype, to the query.
 */
public class QueryParamTag extends GenericTag {

    private Object value;
    private String cfsqltype;
    private String maxlength;
    private String scale;
    private String isNull;
    private boolean list;
    private String separator;

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCfsqltype(String cfsqltype) {
        this.cfsqltype = cfsqltype;
    }

    public void setMaxlength(String maxlength) {
        this.maxlength = maxlength;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public void setNull(String isNull) {
        this.isNull = isNull;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public int doStartTag() throws JspException {
        Tag t = getParent();
        // Takes the nearest enclosing cfquery, at any depth.
        while (t != null && !(t instanceof QueryTag))
            t = t.getParent();
        if (t == null)
            throw new ParamOutsideQueryException();
        QueryTag query = (QueryTag) t;

        String typeName = cfsqltype == null ? "CF_SQL_CHAR" : cfsqltype;
        int type = QueryUtils.resolveSqlType(typeName);
        // A name ending in NULL keeps Types.NULL as an explicit null type. Any other name that
        // resolves to Types.NULL is bound as CHAR.
        if (type == Types.NULL && !typeName.toUpperCase().endsWith("NULL")) {
            typeName = "CF_SQL_CHAR";
            type = Types.CHAR;
        }
        // Scale is 0 when absent. A non-number throws NumberFormatException.
        int sc = 0;
        if (scale != null)
            sc = Integer.parseInt(scale.trim());
        // The same properties apply to every element of a list.
        Map props = new HashMap();
        if (isNull != null)
            props.put("NULL", isNull);
        if (maxlength != null)
            props.put("MAXLENGTH", maxlength);

        StringBuilder marks = new StringBuilder("?");
        // Only a String value is split, and only when not flagged null. A null flag binds the
        // whole value once.
        if (list && value instanceof String && !coldfusion.runtime.Cast._boolean(isNull == null ? "no" : isNull)) {
            // Each character of the separator is a delimiter, and empty tokens are skipped: "a,,b"
            // binds "a" and "b".
            StringTokenizer tok = new StringTokenizer((String) value, separator == null ? "," : separator);
            // An empty list still binds one empty string behind a single '?', so "IN (?)" stays
            // valid SQL.
            if (!tok.hasMoreTokens()) {
                QueryUtils.setInParam("", type, sc, typeName, query, props);
            } else {
                marks.setLength(0);
                while (tok.hasMoreTokens()) {
                    QueryUtils.setInParam(tok.nextToken().trim(), type, sc, typeName, query, props);
                    // For example, "1, 2,3" writes "?,?,?" and binds "1", "2" and "3" in that
                    // order.
                    marks.append(tok.hasMoreTokens() ? "?," : "?");
                }
            }
        } else {
            QueryUtils.setInParam(value, type, sc, typeName, query, props);
        }
        try {
            // Written into the enclosing query's buffered body at the tag's place, so the marks
            // line up with the binds in SqlImpl.
            pageContext.getOut().write(marks.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public void release() {
        value = null;
        cfsqltype = maxlength = scale = isNull = separator = null;
        list = false;
    }

    /** A cfqueryparam that is not inside a cfquery. */
    public static class ParamOutsideQueryException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ParamOutsideQueryException() {
            msg = "The tag cfqueryparam must be inside a cfquery tag.";
        }
    }
}
