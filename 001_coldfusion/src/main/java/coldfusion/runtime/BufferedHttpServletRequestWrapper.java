package coldfusion.runtime;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is buffered, so that it can be read more than once, and whose parameters
 * can be replaced by those the form scope parsed.
 */
public class BufferedHttpServletRequestWrapper extends HttpServletRequestWrapper {

    public BufferedHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void setParameterMap(Map<String, String[]> parameterMap) {
        throw new UnsupportedOperationException("not written yet");
    }
}
