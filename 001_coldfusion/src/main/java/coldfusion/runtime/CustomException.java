package coldfusion.runtime;

/**
 * An exception a template throws itself (cfthrow, throw): its type, message, detail, error code
 * and extended information as the tag gave them.
 */
public class CustomException extends NeoException {
    private static final long serialVersionUID = 1L;

    public String type;
    public String detail;
    public String errorCode;
    public String extendedInfo;

    public CustomException(String type, String message, String detail, String errorCode, String extendedInfo) {
        // A null or empty type becomes "Application", and the null texts become empty strings.
        this.type = type == null || type.length() == 0 ? "Application" : type;
        this.msg = message == null ? "" : message;
        this.detail = detail == null ? "" : detail;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.extendedInfo = extendedInfo == null ? "" : extendedInfo;
    }

    public String getDetail() {
        return detail;
    }
}
