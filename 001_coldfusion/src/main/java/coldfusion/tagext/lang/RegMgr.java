package coldfusion.tagext.lang;

import java.io.File;
import java.util.Map;

/**
 * The registry (cfregistry): branches holding typed entries, kept in a file.
 */
public class RegMgr {

    public static RegMgr getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void store(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void set(String branch, String entry, String value, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object get(String branch, String entry, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getAll(String branch, String type) throws NodeNotFoundException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void delete(String branch, String entry) throws NodeNotFoundException {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map dump() {
        throw new UnsupportedOperationException("not written yet");
    }
}
