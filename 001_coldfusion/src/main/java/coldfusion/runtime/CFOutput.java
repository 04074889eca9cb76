package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/**
 * A page writer that knows whether it is inside cfoutput; WriteOutput switches the mode on around
 * its print and off again after it. The page's text is kept in a buffer and goes to the target
 * writer on flush. While output-only mode is on (cfsetting enablecfoutputonly), text written
 * outside cfoutput is dropped.
 */
public class CFOutput extends JspWriter {

    private Writer target;
    private final StringBuilder buffer = new StringBuilder();
    private int cfoutputDepth;
    private int outputOnly;
    private boolean closed;

    public CFOutput(Writer target) {
        super(DEFAULT_BUFFER, true);
        this.target = target;
    }

    public void cfoutput(boolean on) {
        // Never goes below 0, so an extra "off" is ignored. On, on, off leaves depth 1, and text
        // is still kept.
        cfoutputDepth += on ? 1 : (cfoutputDepth > 0 ? -1 : 0);
    }

    /** cfsetting enablecfoutputonly: each "yes" must be undone by one "no". */
    public void setEnableCFOutputOnly(boolean on) {
        // Yes, yes, no leaves output-only mode on.
        outputOnly += on ? 1 : (outputOnly > 0 ? -1 : 0);
    }

    private boolean dropped() {
        return outputOnly > 0 && cfoutputDepth == 0;
    }

    /** The text written and not yet flushed. */
    public String getString() {
        return buffer.toString();
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        // The mode is checked per write, so a change affects only text written after it.
        if (!dropped()) {
            buffer.append(cbuf, off, len);
        }
    }

    public void write(String s) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        if (!dropped()) {
            buffer.append(s);
        }
    }

    public void newLine() throws IOException {
        write("\n");
    }

    public void print(boolean b) throws IOException {
        write(String.valueOf(b));
    }

    public void print(char c) throws IOException {
        write(String.valueOf(c));
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException {
        write(s, 0, s.length);
    }

    public void print(String s) throws IOException {
        // A null string is printed as "null".
        write(String.valueOf(s));
    }

    public void print(Object o) throws IOException {
        write(String.valueOf(o));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char x) throws IOException {
        print(x);
        newLine();
    }

    public void println(int x) throws IOException {
        print(x);
        newLine();
    }

    public void println(long x) throws IOException {
        print(x);
        newLine();
    }

    public void println(float x) throws IOException {
        print(x);
        newLine();
    }

    public void println(double x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char[] x) throws IOException {
        print(x);
        newLine();
    }

    public void println(String x) throws IOException {
        print(x);
        newLine();
    }

    public void println(Object x) throws IOException {
        print(x);
        newLine();
    }

    /** Drops the text written and all text to come: the response was given other content. */
    public void discard() {
        // Later text is still buffered, but every flush empties the buffer without writing it.
        target = null;
        buffer.setLength(0);
    }

    public void clear() throws IOException {
        buffer.setLength(0);
    }

    public void clearBuffer() throws IOException {
        buffer.setLength(0);
    }

    public void flush() throws IOException {
        if (target != null) {
            target.write(buffer.toString());
            target.flush();
        }
        // Emptied even without a target, so discarded text is never sent by a later flush.
        buffer.setLength(0);
    }

    public void close() throws IOException {
        // Only the first close flushes; every write after it throws IOException.
        if (!closed) {
            flush();
            closed = true;
        }
    }

    public int getRemaining() {
        // The buffer can grow past getBufferSize(); the answer stays at 0 then.
        return Math.max(0, getBufferSize() - buffer.length());
    }
}
