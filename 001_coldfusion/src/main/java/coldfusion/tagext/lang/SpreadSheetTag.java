package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cfspreadsheet tag.
 */
public class SpreadSheetTag extends GenericTag {

    /** The file to write exists and overwrite is not set. */
    public static class FileAlreadyExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String path;

        public FileAlreadyExistsException(String path) {
            this.path = path;
        }
    }
}
