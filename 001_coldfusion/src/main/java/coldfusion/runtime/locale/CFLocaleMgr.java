package coldfusion.runtime.locale;

import coldfusion.runtime.NeoPageContext;

import java.util.Locale;

/**
 * Finds the CFML locale for a CFML locale name or a Java locale.
 */
public class CFLocaleMgr {

    private static final CFLocaleMgr mgr = new CFLocaleMgr();

    public static CFLocaleMgr getMgr() {
        return mgr;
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
