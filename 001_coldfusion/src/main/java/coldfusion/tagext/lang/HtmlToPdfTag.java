package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;

/**
 * The cfhtmltopdf tag.
 */
public class HtmlToPdfTag extends GenericTag {

    /** Prepares the watermark image the tag puts on pages. */
    public static void setupWaterMarkImage() {
        throw new UnsupportedOperationException("not written yet");
    }
}
