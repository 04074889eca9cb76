package coldfusion.tagext.io;

import net.lingala.zip4j.model.FileHeader;

/**
 * The query that cfzip action="list" returns: one row per entry of the archive.
 */
public class ZipEntryTable {

    public ZipEntryTable(boolean showDirectory) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addEntry(FileHeader entry) {
        throw new UnsupportedOperationException("not written yet");
    }
}
