package coldfusion.compiler;

/** The state of translating cfclient code to JavaScript. */
public class JSTranslationContext {

    /**
     * False until set.
     */
    private boolean withinCFC;

    /** True while a component is translated. */
    public boolean isWithinCFC() {
        return withinCFC;
    }

    public void setWithinCFC(boolean withinCFC) {
        this.withinCFC = withinCFC;
    }
}
