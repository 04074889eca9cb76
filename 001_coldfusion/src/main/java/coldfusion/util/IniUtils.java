package coldfusion.util;

import java.io.IOException;

/**
 * Reads and writes an ini file.
 */
public class IniUtils {

    private final String iniPath;
    private final String encoding;

    public IniUtils(String iniPath, String encoding) {
        this.iniPath = iniPath;
        this.encoding = encoding;
    }

    public String getProfileString(String section, String entry) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public FastHashtable getProfileSections() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setProfileString(String section, String entry, String value) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
