package coldfusion.util;

import coldfusion.tagext.io.FileTag;
import coldfusion.tagext.io.FileUtils;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes an ini file: "[section]" lines, each followed by its "entry=value" lines.
 * Section and entry names are matched without regard to case and blanks around them; lines
 * starting with ';' or '#' are comments. A null encoding means the default file charset.
 */
public class IniUtils {

    private final String iniPath;
    private final String encoding;

    public IniUtils(String iniPath, String encoding) {
        this.iniPath = iniPath;
        this.encoding = encoding;
    }

    /** The entry's value, "" when the section or the entry is not there. */
    public String getProfileString(String section, String entry) throws IOException {
        // Lines are kept with their blanks and trimmed only when they are matched.
        List lines = readLines();
        int at = findEntry(lines, section, entry);
        if (at < 0) {
            return "";
        }
        String line = (String) lines.get(at);
        // Only the text after the first '=' is taken, so "a=b=c" gives "b=c"; blanks around the
        // value are dropped.
        return line.substring(line.indexOf('=') + 1).trim();
    }

    /** Each section's entries, by section name, as a comma-separated list. */
    public FastHashtable getProfileSections() {
        List lines;
        try {
            lines = readLines();
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("read", e, iniPath);
        }
        FastHashtable sections = new FastHashtable();
        String section = null;
        StringBuilder entries = null;
        // The loop runs once past the last line with line null, so the last section is stored too.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? ((String) lines.get(i)).trim() : null;
            if (line == null || sectionName(line) != null) {
                if (section != null) {
                    sections.put(section, entries.toString());
                }
                if (line != null) {
                    section = sectionName(line);
                    entries = new StringBuilder();
                }
            } else if (section != null && entryName(line) != null) {
                if (entries.length() > 0) {
                    entries.append(',');
                }
                entries.append(entryName(line));
            }
        }
        return sections;
    }

    /**
     * Sets the entry, adding it at the end of its section, and the section at the end of the
     * file, when they are not there yet. A missing file is created.
     */
    public void setProfileString(String section, String entry, String value) throws IOException {
        File file = VFSFileFactory.getFileObject(iniPath);
        // The file is read and closed here, before it is opened for writing below, so no line is
        // overwritten before it has been read.
        List lines = file.exists() ? readLines() : new ArrayList();
        // The entry and the value are written as given, not trimmed.
        String newLine = entry + "=" + value;
        int at = findEntry(lines, section, entry);
        if (at >= 0) {
            lines.set(at, newLine);
        } else {
            int start = findSection(lines, section);
            if (start < 0) {
                lines.add("[" + section + "]");
                lines.add(newLine);
            } else {
                // After the section's last entry, so blank lines and comments before the next
                // section stay where they are.
                int last = start;
                for (int i = start + 1; i < lines.size() && sectionName(((String) lines.get(i)).trim()) == null; i++) {
                    if (entryName(((String) lines.get(i)).trim()) != null) {
                        last = i;
                    }
                }
                // E.g. for "[a]", "x=1", "", "[b]", the new entry goes in at index 2. In a section
                // with no entries it goes right after the header.
                lines.add(last + 1, newLine);
            }
        }
        Writer out = new OutputStreamWriter(VFSFileFactory.getOutputStream(file), charset());
        try {
            for (int i = 0; i < lines.size(); i++) {
                out.write((String) lines.get(i));
                // Every line ends with the platform separator, so a file using another line ending
                // is rewritten in this one.
                out.write(IOUtils.lineSeparator);
            }
        } finally {
            out.close();
        }
    }

    private String charset() {
        return encoding == null ? FileUtils.DEFAULT_CHARSET : encoding;
    }

    private List readLines() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(VFSFileFactory.getInputStream(iniPath), charset()));
        try {
            List lines = new ArrayList();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            return lines;
        } finally {
            in.close();
        }
    }

    /** The index of the section's header line, or -1. */
    private static int findSection(List lines, String section) {
        for (int i = 0; i < lines.size(); i++) {
            String name = sectionName(((String) lines.get(i)).trim());
            // The first section of that name wins; a repeated header further down is never
            // reached.
            if (name != null && name.equalsIgnoreCase(section.trim())) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the entry's line in the section, or -1. */
    private static int findEntry(List lines, String section, String entry) {
        int start = findSection(lines, section);
        if (start < 0) {
            return -1;
        }
        // The search stops at the next header, so an entry under a repeated header is not found.
        for (int i = start + 1; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim();
            if (sectionName(line) != null) {
                break;
            }
            String name = entryName(line);
            if (name != null && name.equalsIgnoreCase(entry.trim())) {
                return i;
            }
        }
        return -1;
    }

    private static String sectionName(String line) {
        // A header like "[]" gives the empty name.
        if (line.startsWith("[") && line.indexOf(']') > 0) {
            return line.substring(1, line.indexOf(']')).trim();
        }
        return null;
    }

    private static String entryName(String line) {
        // A line with no '=', or with '=' as its first character, is not an entry.
        if (line.startsWith(";") || line.startsWith("#") || line.indexOf('=') <= 0) {
            return null;
        }
        return line.substring(0, line.indexOf('=')).trim();
    }
}
