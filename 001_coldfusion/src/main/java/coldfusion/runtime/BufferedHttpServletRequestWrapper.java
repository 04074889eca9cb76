package coldfusion.runtime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is buffered, so that it can be read more than once, and whose parameters
 * can be replaced by those the form scope parsed.
 */
public class BufferedHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private byte[] content;
    private ServletInputStream in;
    private Map<String, String[]> parameterMap;

    public BufferedHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The whole body, read from the wrapped request the first time. */
    public byte[] getContent() throws IOException {
        // The wrapped stream can be read only once, so the whole body is kept in memory and every
        // later read comes from it.
        if (content == null) {
            content = coldfusion.util.IOUtils.toByteArray(super.getInputStream());
        }
        return content;
    }

    /** One stream over the buffered body for the whole request; it supports mark and reset. */
    public ServletInputStream getInputStream() throws IOException {
        if (in == null) {
            // All callers share one position: each read goes on where the last one stopped.
            // reset() without a mark goes back to the start.
            final ByteArrayInputStream body = new ByteArrayInputStream(getContent());
            in = new ServletInputStream() {
                public int read() {
                    return body.read();
                }

                public int read(byte[] b, int off, int len) {
                    return body.read(b, off, len);
                }

                public boolean markSupported() {
                    return true;
                }

                public synchronized void mark(int limit) {
                    body.mark(limit);
                }

                public synchronized void reset() {
                    body.reset();
                }

                public boolean isFinished() {
                    // An empty body is finished from the start.
                    return body.available() == 0;
                }

                public boolean isReady() {
                    // Always ready, since every byte is already in memory.
                    return true;
                }

                public void setReadListener(ReadListener listener) {
                    // Non-blocking reads are not supported: a listener is always refused.
                    throw new IllegalStateException();
                }
            };
        }
        return in;
    }

    public void setParameterMap(Map<String, String[]> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public Map<String, String[]> getParameterMap() {
        // The caller gets a read-only view, but changes to the map passed to setParameterMap still
        // show through.
        return parameterMap != null ? Collections.unmodifiableMap(parameterMap) : super.getParameterMap();
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // Gives null both for a missing name and for an empty value array.
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getParameterValues(String name) {
        // Once a map is set, the wrapped request's parameters are never consulted, not even for
        // names missing from the map.
        return parameterMap != null ? parameterMap.get(name) : super.getParameterValues(name);
    }

    public Enumeration<String> getParameterNames() {
        return parameterMap != null ? Collections.enumeration(parameterMap.keySet()) : super.getParameterNames();
    }
}
