package coldfusion.runtime.locale;

import coldfusion.runtime.NeoPageContext;

import java.util.Locale;

/**
 * Finds the CFML locale for a CFML locale name or a Java locale.
 */
public class CFLocaleMgr {

    public static CFLocaleMgr getMgr() {
        throw new UnsupportedOperationException("not written yet");
    }

    public CFLocale getCFLocale(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public CFLocale getCFLocale(Locale locale) {
        throw new UnsupportedOperationException("not written yet");
    }

    public CFLocale getDefaultCFLocale() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The locale the page runs in. */
    public Locale getLocaleObj(NeoPageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }
}
