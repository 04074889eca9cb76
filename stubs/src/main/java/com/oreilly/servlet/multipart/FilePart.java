// Stand-in for cos (com.oreilly.servlet.multipart) 05Nov2002: an uploaded file of a multipart
// body, with the raw Content-Disposition line kept so the names can be decoded again later.
package com.oreilly.servlet.multipart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FilePart extends Part {
    private String fileName;
    private String filePath;
    private final String contentType;
    private final byte[] dispositionBytes;
    private final byte[] content;

    FilePart(String name, String fileName, String filePath, String contentType, byte[] dispositionBytes, byte[] content) {
        super(name);
        this.contentType = contentType;
        this.fileName = fileName;
        this.filePath = filePath;
        this.dispositionBytes = dispositionBytes;
        this.content = content;
    }

    public boolean isFile() {
        return true;
    }

    public String getFileName() {
        return fileName;
    }

    /** The part's Content-Type as the request gives it, or null when it gives none. */
    public String getContentType() {
        return contentType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** The part's Content-Disposition line decoded with the given charset. */
    public String getEncodedBytes(String encoding) throws UnsupportedEncodingException {
        return new String(dispositionBytes, encoding);
    }

    public long writeTo(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return content.length;
    }
}
