package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.Utils;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * The cffile tag: read and readbinary (file into variable), write and append (output, charset,
 * addnewline, mode), copy, move and rename (source to destination), delete (file),
 * upload (the file of filefield) and uploadall (every uploaded file) into destination, with
 * nameconflict and accept; the upload's result goes to the variable result names, else cffile.
 * The work is FileUtils', as for the file functions.
 */
public class FileTag extends GenericTag {

    /**
     * The sandbox checks this permission before the tag runs.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cffile");

    private String action;
    private String file;
    private String variable;
    private Object output;
    /**
     * The defaults here are restored by release(), so a reused handler starts as a new one.
     */
    private boolean addNewLine = true;
    private String charset;
    /**
     * -1 means no mode was given. Any value from 0 up is applied.
     */
    private int mode = -1;
    private String source;
    private String destination;
    private String fileField;
    private String nameConflict;
    private String accept;
    private String result;

    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String s) { action = s; }
    public void setFile(String s) { file = s; }
    public void setVariable(String s) { variable = s; }
    public void setOutput(Object o) { output = o; }
    public void setAddNewLine(boolean b) { addNewLine = b; }
    public void setCharset(String s) { charset = s; }
    public void setMode(int i) { mode = i; }
    public void setSource(String s) { source = s; }
    public void setDestination(String s) { destination = s; }
    public void setFileField(String s) { fileField = s; }
    public void setNameConflict(String s) { nameConflict = s; }
    public void setAccept(String s) { accept = s; }
    public void setResult(String s) { result = s; }

    public int doStartTag() throws JspException {
        // The action is matched ignoring case.
        String a = action.toLowerCase();
        if (a.equals("read") || a.equals("readbinary")) {
            String path = path(required("file", file));
            required("variable", variable);
            pageContext.setAttribute(variable, a.equals("read") ? FileUtils.readFile(path, charset) : FileUtils.readBinaryFile(path));
        } else if (a.equals("write") || a.equals("append")) {
            String path = path(required("file", file));
            required("output", output);
            if (a.equals("write")) {
                // With the file emptied first, write and append share newline and charset
                // handling.
                FileUtils.writeFile(path, "", charset); // emptied: write then adds as append does
            }
            FileUtils.appendFile(path, output, addNewLine, charset);
            if (mode >= 0) {
                FileUtils.setUnixModes(path, mode);
            }
        } else if (a.equals("copy") || a.equals("move") || a.equals("rename")) {
            String from = path(required("source", source));
            String to = path(required("destination", destination));
            if (a.equals("copy")) {
                FileUtils.copy(from, to);
            } else {
                FileUtils.move(from, to);
            }
        } else if (a.equals("delete")) {
            FileUtils.delete(path(required("file", file)));
        } else if (a.equals("upload")) {
            // Without result, the upload's result goes to the variable cffile.
            pageContext.setAttribute(result == null ? "cffile" : result, FileUtils.upload(required("destination", destination),
                    required("filefield", fileField), accept, nameConflict, pageContext, true));
        } else if (a.equals("uploadall")) {
            pageContext.setAttribute(result == null ? "cffile" : result,
                    FileUtils.uploadAll(required("destination", destination), accept, nameConflict, pageContext, true, false, null));
        } else {
            throw new IllegalAttributeValueException("cffile", "action", action);
        }
        return SKIP_BODY;
    }

    /** The path checked by the sandbox and resolved against the page, as the file functions do. */
    private String path(String path) {
        FileUtils.verifyFile(path);
        return Utils.getFileFullPath(path, pageContext);
    }

    /** The attribute's value; a missing one is the tag's attribute error. */
    private String required(String name, Object value) {
        if (value == null) {
            throw new CFMLTagLibrary.MissingAttributeException("cffile", name);
        }
        // Only the missing check matters for output, whose object is passed on as it is.
        return String.valueOf(value);
    }

    public void release() {
        action = file = variable = charset = source = destination = fileField = nameConflict = accept = result = null;
        output = null;
        addNewLine = true;
        mode = -1;
        // Called last, after this tag's own fields are cleared.
        super.release();
    }

    /** An operation on a single file that failed. */
    public static class SingleFileOperationException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String operation;
        public String path;

        public SingleFileOperationException(String operation, Exception cause, String path) {
            super(cause);
            this.operation = operation;
            this.path = path;
            // Example: operation "read" on "a.txt" gives "An error occurred when performing the
            // file operation read on the file a.txt.". A null path leaves out the file part.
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
