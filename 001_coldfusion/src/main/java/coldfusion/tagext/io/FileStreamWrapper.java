package coldfusion.tagext.io;

import coldfusion.runtime.Cast;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * A file opened by FileOpen: read, written or appended, as text or binary, perhaps seekable.
 *
 * The modes are "read" (text), "readBinary", "write" (replaces the file) and "append". A seekable
 * file (a local one) is opened as a RandomAccessFile; any other through streams, so that virtual
 * files work too.
 */
public class FileStreamWrapper {

    private final String filepath;
    private final String mode;
    private final String charset;
    private final boolean binary;
    private final boolean reading;

    private RandomAccessFile raf;
    private BufferedReader reader;
    private BufferedInputStream in;
    private OutputStream out;

    public FileStreamWrapper(String filepath, String mode, String charset, boolean seekable) {
        this.filepath = filepath;
        this.mode = mode;
        // A null charset means FileUtils.DEFAULT_CHARSET.
        this.charset = charset == null ? FileUtils.DEFAULT_CHARSET : charset;
        // Modes are matched ignoring case. Any other mode fails before the file is touched.
        binary = mode.equalsIgnoreCase("readbinary");
        reading = binary || mode.equalsIgnoreCase("read");
        boolean append = mode.equalsIgnoreCase("append");
        if (!reading && !append && !mode.equalsIgnoreCase("write")) {
            throw fail("open", new IllegalArgumentException("The mode " + mode + " is not read, readBinary, write or append."));
        }
        try {
            File file = VFSFileFactory.getFileObject(filepath);
            // A seekable virtual file falls back to streams, and seek() then fails.
            if (seekable && !(file instanceof VFile)) {
                // "rw" creates the file when it is missing.
                raf = new RandomAccessFile(file, reading ? "r" : "rw");
                if (append) {
                    raf.seek(raf.length());
                } else if (!reading) {
                    // Write mode truncates the file; append mode starts at its end.
                    raf.setLength(0);
                }
            } else if (reading) {
                InputStream is = VFSFileFactory.getInputStream(file);
                if (binary) {
                    in = new BufferedInputStream(is);
                } else {
                    reader = new BufferedReader(new InputStreamReader(is, this.charset));
                }
            } else if (file instanceof VFile) {
                out = ((VFile) file).getOutputStream(append);
            } else {
                out = new FileOutputStream(file, append);
            }
        } catch (IOException e) {
            throw fail("open", e);
        }
    }

    public String getFilepath() {
        return filepath;
    }

    /** The next bufferSize characters (text mode) or bytes (binary mode). */
    public Object read(int bufferSize) {
        checkMode(true, "read");
        try {
            if (reader != null) {
                char[] buf = new char[bufferSize];
                int n = reader.read(buf);
                // At the end of the file the result is "". It may hold fewer than bufferSize
                // characters.
                return n < 0 ? "" : new String(buf, 0, n);
            }
            byte[] buf = new byte[bufferSize];
            int n = raf != null ? raf.read(buf) : in.read(buf);
            // At the end of the file the result is an empty array or string.
            if (n < 0) {
                n = 0;
            }
            byte[] bytes = new byte[n];
            System.arraycopy(buf, 0, bytes, 0, n);
            return binary ? (Object) bytes : new String(bytes, charset);
        } catch (IOException e) {
            throw fail("read", e);
        }
    }

    /** The next line without its line end; "" at the end of the file. */
    public String readLine() {
        checkMode(true, "read");
        try {
            if (reader != null) {
                String line = reader.readLine();
                return line == null ? "" : line;
            }
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Lines end at byte '\n'.
            for (int b = nextByte(); b >= 0 && b != '\n'; b = nextByte()) {
                line.write(b);
            }
            byte[] bytes = line.toByteArray();
            // One trailing '\r' is dropped. Example: bytes "ab\r\n" give "ab".
            int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
            return new String(bytes, 0, len, charset);
        } catch (IOException e) {
            throw fail("read", e);
        }
    }

    private int nextByte() throws IOException {
        return raf != null ? raf.read() : in.read();
    }

    public void write(String content) {
        write((Object) content);
    }

    /** Writes text or bytes. */
    public void write(Object content) {
        checkMode(false, "write");
        try {
            // Byte arrays are written as they are. Anything else is cast to a string and encoded
            // in the file's charset.
            byte[] bytes = content instanceof byte[] ? (byte[]) content : Cast._String(content).getBytes(charset);
            if (raf != null) {
                raf.write(bytes);
            } else {
                out.write(bytes);
            }
        } catch (UnsupportedEncodingException e) {
            throw fail("write", e);
        } catch (IOException e) {
            throw fail("write", e);
        }
    }

    /** True when nothing is left to read; a file open for writing is always at its end. */
    public boolean isEndOfFile() {
        try {
            if (raf != null) {
                return raf.getFilePointer() >= raf.length();
            }
            if (reader != null) {
                // The mark with reset peeks one character without consuming it.
                reader.mark(1);
                boolean eof = reader.read() < 0;
                reader.reset();
                return eof;
            }
            if (in != null) {
                in.mark(1);
                boolean eof = in.read() < 0;
                in.reset();
                return eof;
            }
            return true;
        } catch (IOException e) {
            throw fail("read", e);
        }
    }

    /** Moves to the byte position; only a seekable file can. */
    public void seek(long position) {
        if (raf == null) {
            throw fail("seek", new IOException("The file was not opened as seekable."));
        }
        try {
            raf.seek(position);
        } catch (IOException e) {
            throw fail("seek", e);
        }
    }

    /** Skips count bytes (characters in text mode) of a file open for reading. */
    public void skip(int count) {
        checkMode(true, "skip");
        try {
            if (raf != null) {
                // skipBytes stops at the end of the file. The count actually skipped is not
                // reported.
                raf.skipBytes(count);
            } else if (reader != null) {
                reader.skip(count);
            } else {
                in.skip(count);
            }
        } catch (IOException e) {
            throw fail("skip", e);
        }
    }

    public void close() {
        try {
            if (raf != null) {
                raf.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            throw fail("close", e);
        }
    }

    private void checkMode(boolean forReading, String operation) {
        // Reading from a file open for writing fails, and so does writing to a file open for
        // reading.
        if (reading != forReading) {
            throw fail(operation, new IOException("The file is open in the mode " + mode + "."));
        }
    }

    /**
     * The exception is returned, not thrown, so callers write "throw fail(...)".
     */
    private FileTag.SingleFileOperationException fail(String operation, Exception cause) {
        return new FileTag.SingleFileOperationException(operation, cause, filepath);
    }
}
