// Stand-in for cos (com.oreilly.servlet.multipart) 05Nov2002: reads a multipart/form-data body
// part by part (the served jar has no MultipartParser(request, long) and keeps
// extractDispositionInfo private).
package com.oreilly.servlet.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class MultipartParser {
    private final byte[] body;
    private final byte[] delimiter;
    private int pos;
    private String encoding = "ISO-8859-1";

    public MultipartParser(HttpServletRequest req, long maxSize) throws IOException {
        String type = req.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            throw new IOException("Posted content type isn't multipart/form-data");
        }
        if (req.getContentLengthLong() > maxSize) {
            throw new IOException("Posted content length of " + req.getContentLengthLong() + " exceeds limit of " + maxSize);
        }
        int b = type.toLowerCase().indexOf("boundary=");
        if (b < 0) {
            throw new IOException("Separation boundary was not specified");
        }
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = req.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
            if (out.size() > maxSize) {
                throw new IOException("Posted content exceeds limit of " + maxSize);
            }
        }
        body = out.toByteArray();
        pos = indexOf(delimiter, 0);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /** The next part, or null after the closing boundary. */
    public Part readNextPart() throws IOException {
        while (true) {
            if (pos < 0) {
                return null;
            }
            int lineEnd = indexOf(new byte[] {'\r', '\n'}, pos);
            if (lineEnd < 0 || (body.length >= pos + delimiter.length + 2 && body[pos + delimiter.length] == '-' && body[pos + delimiter.length + 1] == '-')) {
                return null;
            }
            int headerStart = lineEnd + 2;
            int headerEnd = indexOf(new byte[] {'\r', '\n', '\r', '\n'}, headerStart);
            if (headerEnd < 0) {
                throw new IOException("Corrupt form data: premature ending");
            }
            int next = indexOf(("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
            if (next < 0) {
                throw new IOException("Corrupt form data: no closing boundary");
            }
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            String[] headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1).split("\r\n");
            pos = next + 2;
            byte[] disposition = null;
            String contentType = null;
            for (String h : headers) {
                if (h.toLowerCase().startsWith("content-disposition:")) {
                    disposition = h.getBytes(StandardCharsets.ISO_8859_1);
                } else if (h.toLowerCase().startsWith("content-type:")) {
                    contentType = h.substring(13).trim();
                }
            }
            if (disposition == null) {
                continue;
            }
            String[] info = extractDispositionInfo(new String(disposition, encoding));
            if (info[2] == null) {
                return new ParamPart(info[1], content, encoding);
            }
            // a file field left empty comes as a file part without a file name
            return new FilePart(info[1], info[2].length() == 0 ? null : info[2], info[3], contentType, disposition, content);
        }
    }

    /**
     * Splits a Content-Disposition line into {disposition, field name, file name, file name as
     * sent (with its path)}; the file entries are null for a plain field.
     */
    public String[] extractDispositionInfo(String line) throws IOException {
        String[] info = new String[4];
        String lower = line.toLowerCase();
        int start = lower.indexOf("content-disposition: ");
        int end = lower.indexOf(";");
        if (start < 0 || end < 0) {
            throw new IOException("Content disposition corrupt: " + line);
        }
        info[0] = lower.substring(start + 21, end).trim();
        info[1] = quoted(line, lower, "name=\"");
        String sent = quoted(line, lower, "filename=\"");
        if (sent != null) {
            info[3] = sent;
            int slash = Math.max(sent.lastIndexOf('/'), sent.lastIndexOf('\\'));
            info[2] = slash >= 0 ? sent.substring(slash + 1) : sent;
        }
        return info;
    }

    private static String quoted(String line, String lower, String key) {
        int i = lower.startsWith(key) ? 0 : lower.indexOf(" " + key) + 1;
        if (key.startsWith("name") && i <= 0) {
            i = lower.indexOf(";" + key) + 1;
        }
        if (i <= 0 && !lower.startsWith(key)) {
            return null;
        }
        int from = i + key.length();
        int to = line.indexOf('"', from);
        return to < 0 ? null : line.substring(from, to);
    }

    private int indexOf(byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= body.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (body[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
