package coldfusion.runtime;

import java.io.File;

/**
 * Finds component files and makes instances (TemplateProxy) of them.
 */
public final class TemplateProxyFactory {

    private TemplateProxyFactory() {
    }

    /** The file of the component named by a dotted name, looked up from the page's directory. */
    public static File getTemplateFile(String name, NeoPageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static TemplateProxy resolveName(String name, NeoPageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }
}
