package coldfusion.compiler;

/**
 * The lexer's character stream over a string (an expression given at run time).
 */
public class StringCharStream implements CharStream {
    private final String source;

    public StringCharStream(String source) {
        this.source = source;
    }

    public char readChar() throws java.io.IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    @Deprecated
    public int getColumn() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Deprecated
    public int getLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getEndColumn() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getEndLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getBeginColumn() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getBeginLine() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void backup(int amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public char BeginToken() throws java.io.IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public String GetImage() {
        throw new UnsupportedOperationException("not written yet");
    }

    public char[] GetSuffix(int len) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void Done() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setTabSize(int i) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getTabSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean getTrackLineColumn() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setTrackLineColumn(boolean trackLineColumn) {
        throw new UnsupportedOperationException("not written yet");
    }
}
