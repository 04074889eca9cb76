package coldfusion.compiler;

/** The state of translating cfclient code to JavaScript. */
public class JSTranslationContext {

    /** True while a component is translated. */
    public boolean isWithinCFC() {
        throw new UnsupportedOperationException("not written yet");
    }
}
