package coldfusion.compiler;

/**
 * A token of the CFML lexer (the grammar's Token, kept by hand).
 */
public class Token implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;

    /** The next regular token, or null. */
    public Token next;

    /** The special token (white space, comment) just before this one, or null. */
    public Token specialToken;

    public Token() {
    }

    public Token(int kind) {
        // A token of that kind with a null image.
        this(kind, null);
    }

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    /**
     * Plain tokens carry no value beyond their image.
     */
    public Object getValue() {
        return null;
    }

    /**
     * May be null for a token made without an image.
     */
    public String toString() {
        return image;
    }

    public static Token newToken(int ofKind, String image) {
        return new Token(ofKind, image);
    }

    public static Token newToken(int ofKind) {
        return newToken(ofKind, null);
    }

    /** A new token with the kind, position and image of t, not linked to other tokens. */
    public static Token copyToken(Token t) {
        // next and specialToken are left null, so the copy can go into another chain without
        // bringing the original's links along.
        Token result = new Token(t.kind, t.image);
        result.beginLine = t.beginLine;
        result.beginColumn = t.beginColumn;
        result.endLine = t.endLine;
        result.endColumn = t.endColumn;
        return result;
    }
}
