package coldfusion.tagext.io;

/**
 * A file opened by FileOpen: read, written or appended, as text or binary, perhaps seekable.
 */
public class FileStreamWrapper {

    public FileStreamWrapper(String filepath, String mode, String charset, boolean seekable) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getFilepath() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The next bufferSize characters (text mode) or bytes (binary mode). */
    public Object read(int bufferSize) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String readLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void write(String content) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Writes text or bytes. */
    public void write(Object content) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isEndOfFile() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void seek(long position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void skip(int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not written yet");
    }
}
