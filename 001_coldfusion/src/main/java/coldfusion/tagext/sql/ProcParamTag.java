package coldfusion.tagext.sql;

import java.sql.Types;

import javax.servlet.jsp.JspException;

import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;

/**
 * The cfprocparam tag: the next parameter of the enclosing cfstoredproc's call, of type in (its
 * value), out (read back into variable) or inout (both), typed by cfsqltype.
 */
public class ProcParamTag extends GenericTag {

    private String type;
    private String cfsqltype;
    private Object value;
    private String variable;
    private String isNull;
    private String scale;

    public void setType(String type) {
        this.type = type;
    }

    public void setCfsqltype(String cfsqltype) {
        this.cfsqltype = cfsqltype;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public void setNull(String isNull) {
        this.isNull = isNull;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public int doStartTag() throws JspException {
        StoredProcTag proc = StoredProcTag.enclosing(this, "cfprocparam");
        // An absent type means "in". Any value other than "out" sends a value, and any value other
        // than "in" reads one back, so "inout" does both.
        String kind = type == null ? "in" : type.trim().toLowerCase();
        int sqlType = QueryUtils.resolveSqlType(cfsqltype == null ? "CF_SQL_CHAR" : cfsqltype);
        // A type name that resolves to Types.NULL, including the default when none is given, is
        // bound as CHAR.
        if (sqlType == Types.NULL)
            sqlType = Types.CHAR;
        boolean in = !kind.equals("out");
        // With null set to true, SQL null is sent in place of the value. An "out" parameter never
        // sends one.
        boolean nullValue = isNull != null && Cast._boolean(isNull);
        // Scale is -1 when absent. A scale that is not a number throws NumberFormatException.
        proc.addParam(in && !nullValue ? value : null, sqlType, scale == null ? -1 : Integer.parseInt(scale.trim()), in,
                !kind.equals("in"), variable);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public void release() {
        type = cfsqltype = variable = isNull = scale = null;
        value = null;
    }
}
