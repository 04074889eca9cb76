package coldfusion.compiler;

import java.io.File;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * What the compiler knows while it translates one page: the page file, the tag library, the
 * class it generates and its counters.
 */
public class NeoTranslationContext {

    public File getPageFile() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isKnownTag(String tagName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Like isKnownTag, but custom tags do not count. */
    public boolean isKnownTagNoCustom(String tagName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public TagInfo getTagInfo(String tagName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public JSTranslationContext getJSTranslationContext() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void incrementClientBlockCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setBaseClass(Class base) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getClassName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void declarePageVariable(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getTempCounter() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getTagCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getImplicitArrayStructCount() {
        throw new UnsupportedOperationException("not written yet");
    }
}
