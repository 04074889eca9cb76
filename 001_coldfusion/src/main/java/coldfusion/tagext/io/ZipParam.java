package coldfusion.tagext.io;

import java.io.File;

import coldfusion.tagext.GenericTag;

/**
 * The cfzipparam tag, and an entry that cfzip adds to an archive.
 */
public class ZipParam extends GenericTag {
    private File file;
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
        throw new UnsupportedOperationException("not written yet");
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

    public String getSource() {
        return source;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The filter of the tag's filter, entrypath and recurse attributes. */
    public ZipFilter getZipFilter() {
        throw new UnsupportedOperationException("not written yet");
    }
}
