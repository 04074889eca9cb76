package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cffile tag.
 */
public class FileTag extends GenericTag {

    /** An operation on a single file that failed. */
    public static class SingleFileOperationException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String operation;
        public String path;

        public SingleFileOperationException(String operation, Exception cause, String path) {
            super(cause);
            this.operation = operation;
            this.path = path;
            msg = "An error occurred when performing the file operation " + operation + (path == null ? "" : " on the file " + path) + ".";
        }
    }

    /** A file mode the operation does not support. */
    public static class ModeNotSupportedException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ModeNotSupportedException() {
            msg = "Access modes cannot be set on a virtual file.";
        }
    }

    /** File attributes the platform does not support. */
    public static class AttributesNotSupportedException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public AttributesNotSupportedException() {
            msg = "File attributes cannot be set on a virtual file.";
        }
    }
}
