package coldfusion.tagext.io;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.server.RuntimeService;
import coldfusion.tagext.GenericTag;
import coldfusion.vfs.VFSFileFactory;

/**
 * The cfzipparam tag, and an entry that cfzip adds to an archive.
 *
 * As a tag it hands itself to the enclosing cfzip, which uses it after the tag has ended; so
 * release keeps the attributes.
 */
public class ZipParam extends GenericTag {
    private File file;
    private String filter;
    /**
     * Recursion is on unless the tag turns it off.
     */
    private boolean recurse = true;
    private String charset = RuntimeService.defaultFileCharset;
    private ZipFilter zipFilter;
    private Object content;
    private String password;
    private String encryptionAlgorithm;
    private String entrypath;
    private String source;
    private String prefix;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /** The entry's content when it is given as a value (text or bytes) and not as a file. */
    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    /** The content as bytes, text encoded in the tag's charset. */
    public byte[] getContentBytes() {
        // Bytes pass through unchanged, and a null content stays null.
        if (content == null || content instanceof byte[]) {
            return (byte[]) content;
        }
        try {
            // Text is encoded in the server's default file charset unless setCharset gave another
            // one.
            return Cast._String(content).getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new InvalidCharsetException(charset);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getEntrypath() {
        return entrypath;
    }

    public void setEntrypath(String entrypath) {
        this.entrypath = entrypath.trim();
    }

    public String getSource() {
        return source;
    }

    /** The file or directory whose files the entries are; it must exist. */
    public void setSource(String source) {
        source = source.trim();
        // The check runs when the attribute is set, so a missing source fails before doStartTag.
        if (!VFSFileFactory.getFileObject(source).exists()) {
            throw new ZipTag.InvalidSourceException(source);
        }
        this.source = source;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The folder the entries go in: forward slashes and a trailing "/", as the tag's own prefix. */
    public void setPrefix(String prefix) {
        prefix = prefix.trim().replace('\\', '/');
        // For example, "a\b" becomes "a/b/". An empty prefix stays empty, so the entries go at the
        // top of the archive.
        this.prefix = prefix.length() == 0 || prefix.endsWith("/") ? prefix : prefix + "/";
    }

    public void setFilter(String filter) {
        this.filter = filter.trim();
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    /** The charset of a text content; a blank one keeps the default, an unknown one is refused. */
    public void setCharset(String charset) {
        charset = charset.trim();
        if (charset.length() > 0) {
            try {
                // forName is called only to test the name. An illegal name and an unsupported one
                // are both refused.
                Charset.forName(charset);
            } catch (Exception e) {
                throw new InvalidCharsetException(charset);
            }
            this.charset = charset;
        }
    }

    /** The filter of the tag's filter, entrypath and recurse attributes. */
    public ZipFilter getZipFilter() {
        // The filter is built on first use, so filter, entrypath and recurse must be set before
        // this is called. Later changes to them do not reach it.
        if (zipFilter == null) {
            zipFilter = new ZipFilter(filter, entrypath, recurse);
        }
        return zipFilter;
    }

    /**
     * Hands the parameter to the enclosing cfzip. For action zip it needs a source, or a content
     * with the entrypath that names it; for the other actions it is a filter of the entries.
     */
    public int doStartTag() throws JspException {
        Tag t = getParent();
        // Other tags may sit between the two, so the nearest enclosing cfzip is looked for.
        while (t != null && !(t instanceof ZipTag)) {
            t = t.getParent();
        }
        if (t == null) {
            throw new ParamOutsideZipException();
        }
        ZipTag zip = (ZipTag) t;
        // These checks apply only to action zip. Any other action takes the param as a filter.
        if (ZipTag.ZIP.equalsIgnoreCase(zip.getAction())) {
            if (content == null && source == null) {
                throw new ZipTag.NoSourceSpecifiedException();
            }
            if (content != null && (entrypath == null || entrypath.length() == 0)) {
                throw new ContentWithoutEntrypathException();
            }
        }
        // The cfzip keeps this object and reads it after this tag has ended.
        zip.addZipParams(this);
        // The body of cfzipparam is never evaluated.
        return SKIP_BODY;
    }

    /** A cfzipparam that is not inside a cfzip tag. */
    public static class ParamOutsideZipException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ParamOutsideZipException() {
            msg = "The tag cfzipparam must be inside a cfzip tag.";
        }
    }

    /** A cfzipparam content without the entrypath that names its entry. */
    public static class ContentWithoutEntrypathException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public ContentWithoutEntrypathException() {
            msg = "A cfzipparam with content needs an entrypath.";
        }
    }
}
