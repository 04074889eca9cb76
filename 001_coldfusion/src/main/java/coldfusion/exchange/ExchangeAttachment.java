package coldfusion.exchange;

/**
 * An attachment of an Exchange item: its name, MIME type, size, content and content id.
 */
public class ExchangeAttachment {

    private String fileName;
    private String mimeType;
    /**
     * Set on its own; nothing ties it to the length of fileContent.
     */
    private long fileSize;
    /**
     * A Boolean, so null (not set) differs from false.
     */
    private Boolean message;
    private byte[] fileContent;
    private String CID;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Boolean isMessage() {
        return message;
    }

    public void setMessage(Boolean message) {
        this.message = message;
    }

    public byte[] getFileContent() {
        // The array itself; changes to it change the attachment.
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }
}
