package coldfusion.compiler;

import coldfusion.runtime.AdvancedCFException;
import coldfusion.runtime.Array;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateException;
import coldfusion.tagext.sql.QueryTag;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.DateUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * The CFML view of exceptions: which catch type an exception answers to, and the cfcatch
 * structure that describes it.
 */
public final class ExceptionTypes {

    private ExceptionTypes() {
    }

    /** The CFML type of an exception: a cfthrow's own type, or the kind of engine error. */
    static String typeOf(Throwable t) {
        if (t instanceof CustomException) {
            return ((CustomException) t).type;
        }
        if (t instanceof ExpressionException) {
            return "Expression";
        }
        if (t instanceof TemplateException || t instanceof ParseException) {
            return "Template";
        }
        if (t instanceof AdvancedCFException) {
            return ((AdvancedCFException) t).getType();
        }
        if (t instanceof ApplicationException) {
            return "Application";
        }
        if (t instanceof java.sql.SQLException || t instanceof DatabaseException) {
            return "Database";
        }
        if (t instanceof SecurityException) {
            return "Security";
        }
        if (t instanceof NeoException) {
            return "Application";
        }
        return t.getClass().getName();
    }

    /**
     * True if a catch of type catches t: "any" catches all; a custom type catches its own type and
     * the types below it ("a.b" catches "a.b.c"); otherwise the CFML type or the name of one of
     * the Java classes of t, its case ignored.
     */
    static boolean matches(String type, Throwable t) {
        if (type == null || type.equalsIgnoreCase("any")) {
            return true;
        }
        String own = typeOf(t);
        if (own.equalsIgnoreCase(type) || own.toLowerCase().startsWith(type.toLowerCase() + ".")) {
            return true;
        }
        for (Class c = t.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equalsIgnoreCase(type) || c.getSimpleName().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cfcatch structure of t: Message, Detail, Type, ErrorCode, ExtendedInfo, StackTrace, TagContext; for
     * a database error also NativeErrorCode, SQLState, QueryError (the driver's message) and Sql.
     */
    public static Struct describe(Throwable t) {
        Struct s = new Struct();
        s.put("Message", t.getMessage() == null ? "" : t.getMessage());
        String detail = t instanceof NeoException ? ((NeoException) t).getDetail() : "";
        s.put("Detail", detail == null ? "" : detail);
        s.put("Type", typeOf(t));
        s.put("ErrorCode", t instanceof CustomException ? ((CustomException) t).errorCode : "");
        s.put("ExtendedInfo", t instanceof CustomException ? ((CustomException) t).extendedInfo : "");
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        s.put("StackTrace", trace.toString());
        s.put("TagContext", t instanceof ParseException ? ((ParseException) t).getTagContext()
                : t instanceof NeoException && ((NeoException) t).tagContext != null ? ((NeoException) t).tagContext : new Array());
        if (t instanceof DatabaseException && t.getCause() instanceof java.sql.SQLException) {
            java.sql.SQLException e = (java.sql.SQLException) t.getCause();
            s.put("NativeErrorCode", Integer.valueOf(e.getErrorCode()));
            s.put("SQLState", e.getSQLState() == null ? "" : e.getSQLState());
            s.put("QueryError", e.getMessage());
            s.put("Sql", t instanceof QueryTag.QueryException ? ((QueryTag.QueryException) t).sql : "");
        }
        return s;
    }

    /**
     * True if value is of the cfparam type name (string, numeric, boolean, struct, array...); a
     * type IsValid knows (integer, email, uuid...) is checked as IsValid checks it.
     */
    static boolean isOfType(Object value, String type) {
        switch (type.toLowerCase()) {
        case "any":
            return true;
        case "numeric":
            return CfJspPage.internalIsNumeric(value);
        case "boolean":
            return CfJspPage.internalIsBoolean(value);
        case "string":
            return value instanceof String || value instanceof Number || value instanceof Boolean;
        case "struct":
            return value instanceof Map;
        case "array":
            return value instanceof List;
        case "date":
            return CfJspPage.internalIsNumericDate(value) || DateUtils.isDate(value);
        default:
            CFTypeValidator validator = CFTypeValidatorFactory.getExtendedValidator(type);
            try {
                if (validator != null) {
                    validator.validate(value);
                }
                return true;
            } catch (CFTypeValidationException e) {
                return false;
            }
        }
    }
}
