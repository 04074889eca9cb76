package coldfusion.tagext.io;

import java.sql.Types;
import java.util.Date;

import coldfusion.sql.QueryTable;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

/**
 * The query that cfzip action="list" returns: one row per entry of the archive.
 *
 * Columns: name (the entry's path in the archive, without a directory's trailing "/"), directory
 * (the folder part of that path, empty at the top), size, compressedSize, type ("file" or
 * "directory"), dateLastModified, comment and crc.
 */
public class ZipEntryTable extends QueryTable {
    private static final String[] COLUMNS = { "name", "directory", "size", "compressedSize", "type",
            "dateLastModified", "comment", "crc" };
    private static final String[] TYPE_NAMES = { "VARCHAR", "VARCHAR", "BIGINT", "BIGINT", "VARCHAR",
            "TIMESTAMP", "VARCHAR", "BIGINT" };
    private static final int[] TYPES = { Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT,
            Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT };

    /** The caller picks the rows it adds, directory entries only when it shows them. */
    public ZipEntryTable(boolean showDirectory) {
        super(0, COLUMNS, TYPE_NAMES, TYPES);
    }

    public void addEntry(FileHeader entry) {
        // Backslashes become "/" so the name and directory columns look the same whatever
        // separator the archive used.
        String name = entry.getFileName().replace('\\', '/');
        // A directory entry ends in "/". Dropping it lets lastIndexOf find the parent: "a/b/"
        // gives name "a/b" and directory "a".
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        int slash = name.lastIndexOf('/');
        // The values must stay in the order of COLUMNS. The modification time is converted from
        // DOS format to Java milliseconds, and a missing comment becomes "".
        addRow(new Object[] { name, slash < 0 ? "" : name.substring(0, slash), entry.getUncompressedSize(),
                entry.getCompressedSize(), entry.isDirectory() ? "directory" : "file",
                new Date(Zip4jUtil.dosToJavaTme(entry.getLastModFileTime())),
                entry.getFileComment() == null ? "" : entry.getFileComment(), entry.getCrc32() });
    }
}
