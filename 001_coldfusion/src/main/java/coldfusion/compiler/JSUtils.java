package coldfusion.compiler;

import java.io.File;

/** Helpers of the translation of cfclient code to JavaScript. */
public class JSUtils {

    /** The name of the JavaScript file a component file is translated to. */
    public static String getJSFileName(File cfcFile) {
        throw new UnsupportedOperationException("not written yet");
    }
}
