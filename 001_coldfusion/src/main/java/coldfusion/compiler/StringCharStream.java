package coldfusion.compiler;

/**
 * The lexer's character stream over a string (a template's text, or an expression given at run
 * time). Lines and columns count from 1; a line ends at "\n", "\r" or "\r\n".
 */
public class StringCharStream implements CharStream {
    private final String source;

    /** The index of the last character read, -1 before the first. */
    private int bufpos = -1;

    /** The index of the first character of the current token. */
    private int tokenBegin;

    /**
     * With the default of 1, a tab counts as a single column.
     */
    private int tabSize = 1;
    private boolean trackLineColumn = true;

    /** The line and column of each character, worked out once. */
    private int[] lines;
    private int[] columns;

    public StringCharStream(String source) {
        this.source = source;
        computePositions();
    }

    /**
     * Done once for the text and again on each tab size change; readChar and backup then only move
     * an index.
     */
    private void computePositions() {
        int n = source.length();
        lines = new int[n];
        columns = new int[n];
        int line = 1;
        int column = 0;
        for (int i = 0; i < n; i++) {
            char c = source.charAt(i);
            column++;
            lines[i] = line;
            columns[i] = column;
            // "\r" ends a line only when no "\n" follows, so "\r\n" is one line end: in "a\r\nb",
            // a is 1:1, \r is 1:2, \n is 1:3 and b is 2:1.
            if (c == '\n' || (c == '\r' && (i + 1 >= n || source.charAt(i + 1) != '\n'))) {
                line++;
                column = 0;
            } else if (c == '\t') {
                // Puts the next character in the column after a multiple of tabSize: with 4, a tab
                // at column 1 puts the next character at 5. tabSize must be positive, since 0
                // makes the modulo throw ArithmeticException at the first tab.
                column += (tabSize - (column % tabSize)) % tabSize;
            }
        }
    }

    public char readChar() throws java.io.IOException {
        // Reading past the end throws IOException, which a JavaCC lexer takes as the end of input.
        if (bufpos + 1 >= source.length()) {
            throw new java.io.IOException("end of text");
        }
        return source.charAt(++bufpos);
    }

    private int lineAt(int i) {
        if (lines.length == 0) return 1;
        return lines[Math.max(0, Math.min(i, lines.length - 1))];
    }

    private int columnAt(int i) {
        if (columns.length == 0) return 1;
        // Past the end the column is one after the last character's, so a token ending at the end
        // of the text still gets an end column.
        if (i >= columns.length) return columns[columns.length - 1] + 1;
        return columns[Math.max(0, i)];
    }

    @Deprecated
    public int getColumn() {
        return getEndColumn();
    }

    @Deprecated
    public int getLine() {
        return getEndLine();
    }

    public int getEndColumn() {
        return columnAt(bufpos);
    }

    public int getEndLine() {
        return lineAt(bufpos);
    }

    public int getBeginColumn() {
        return columnAt(tokenBegin);
    }

    public int getBeginLine() {
        return lineAt(tokenBegin);
    }

    public void backup(int amount) {
        // Only the index moves; positions come from the arrays.
        bufpos -= amount;
    }

    public char BeginToken() throws java.io.IOException {
        // If readChar throws at the end, tokenBegin is already past the text; otherwise it ends on
        // the character just read, the token's first.
        tokenBegin = bufpos + 1;
        char c = readChar();
        tokenBegin = bufpos;
        return c;
    }

    public String GetImage() {
        return source.substring(tokenBegin, bufpos + 1);
    }

    public char[] GetSuffix(int len) {
        // The last len characters read; a len larger than the number read throws
        // StringIndexOutOfBoundsException.
        return source.substring(bufpos + 1 - len, bufpos + 1).toCharArray();
    }

    /** Nothing to free: the string stays with its positions. */
    public void Done() {
    }

    public void setTabSize(int i) {
        tabSize = i;
        computePositions();
    }

    public int getTabSize() {
        return tabSize;
    }

    public boolean getTrackLineColumn() {
        return trackLineColumn;
    }

    public void setTrackLineColumn(boolean trackLineColumn) {
        // Only stored: positions are worked out either way.
        this.trackLineColumn = trackLineColumn;
    }
}
