package coldfusion.tagext.net;

import java.io.UnsupportedEncodingException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;

/**
 * The cfhttpparam tag: hands one parameter (header, CGI variable, cookie, URL or form field, file,
 * XML or body) to the enclosing cfhttp. Cookie, CGI and form field values are URL-encoded unless
 * encoded="no".
 */
public class HttpParamTag extends GenericTag {

    private String type;
    private String name;
    private Object value;
    private String file;
    private boolean encoded = true;
    private String mimetype;

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public int doStartTag() throws JspException {
        // The search goes up through all parents, so cfhttpparam may sit inside other tags within
        // a cfhttp.
        Tag t = getParent();
        while (t != null && !(t instanceof HttpTag))
            t = t.getParent();
        if (t == null)
            throw new ParamOutsideHttpException();
        HttpTag http = (HttpTag) t;
        // The type is matched after trimming, ignoring case.
        String kind = type.trim().toLowerCase();
        // A byte[] value gives empty text; only body passes the value itself.
        String text = value == null || value instanceof byte[] ? "" : Cast._String(value);
        // body and xml need no name. Every other type is checked for a name below.
        if (kind.equals("body")) {
            try {
                // body keeps bytes or text as given, and null becomes "".
                http.setBody(value == null ? "" : value);
            } catch (UnsupportedEncodingException e) {
                throw new HttpTag.InvalidCharacterEncodingException(e.getMessage());
            }
        } else if (kind.equals("xml")) {
            http.setXMLData(text);
        } else if (name == null) {
            throw new InvalidParamException(type, "name");
        } else if (kind.equals("file")) {
            if (file == null)
                throw new InvalidParamException(type, "file");
            // mimetype is passed on as it is, null included.
            http.setFileName(name, file, mimetype);
        } else if (kind.equals("header")) {
            http.setHeaderParam(name, text);
        } else if (kind.equals("cgi")) {
            http.setCGI(name, text, encoded);
        } else if (kind.equals("cookie")) {
            http.setCookie(name, text, encoded);
        } else if (kind.equals("url")) {
            // url parameters take no encoded flag.
            http.setQueryString(name, text);
        } else if (kind.equals("formfield")) {
            http.setFormData(name, text, encoded);
        } else {
            throw new InvalidParamException(type, "type");
        }
        // This tells the cfhttp that it has at least one parameter.
        http.setHttpParam(true);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public void release() {
        // Every field goes back to its default, encoded included, so a reused tag instance carries
        // nothing over from its last use.
        type = name = file = mimetype = null;
        value = null;
        encoded = true;
        super.release();
    }

    /** A cfhttpparam that is not inside a cfhttp. */
    public static class ParamOutsideHttpException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ParamOutsideHttpException() {
            msg = "The tag cfhttpparam must be inside a cfhttp tag.";
        }
    }

    /** A cfhttpparam of an unknown type, or without the attribute its type needs. */
    public static class InvalidParamException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidParamException(String type, String attribute) {
            // "type" names an unknown type; any other attribute names one that is missing.
            msg = attribute.equals("type") ? "The cfhttpparam type " + type + " is invalid."
                    : "A cfhttpparam of type " + type + " needs the attribute " + attribute + ".";
        }
    }
}
