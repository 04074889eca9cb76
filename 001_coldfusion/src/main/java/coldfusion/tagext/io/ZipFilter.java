package coldfusion.tagext.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import net.lingala.zip4j.model.FileHeader;

/**
 * The entries a cfzip or cfzipparam takes: by a file name filter, under an entry path,
 * recursing into directories or not.
 *
 * The filter is a file name pattern where "*" stands for any run of characters and "?" for one
 * character; none takes every name. An entry of an archive is taken when its last name segment
 * matches and it lies under the entry path (or anywhere without one), or is the file the entry
 * path names; without recurse only the entries directly under the entry path. A file of a
 * directory is taken when its name matches; a directory only with recurse, and then whatever its
 * name, so its files can be reached.
 */
public class ZipFilter implements FileFilter {

    private final Pattern pattern;
    private final String entrypath;
    private final boolean recurse;

    public ZipFilter(String filter, String entrypath, boolean recurse) {
        // A null or empty filter leaves the pattern null, which matches every name.
        this.pattern = filter == null || filter.length() == 0 ? null : toPattern(filter);
        String path = entrypath == null ? "" : entrypath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The path ends in "/" so startsWith cannot take a sibling: "a/b/" does not match
        // "a/bc/x". An empty path matches every entry.
        if (path.length() > 0 && !path.endsWith("/")) {
            path += "/";
        }
        this.entrypath = path;
        this.recurse = recurse;
    }

    private static Pattern toPattern(String filter) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Every other character is quoted, so ".", "[" and the like match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets "*" and "?" match a line break in a name as well.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private boolean matches(String name) {
        return pattern == null || pattern.matcher(name).matches();
    }

    public boolean accept(File file) {
        return file.isDirectory() ? recurse : matches(file.getName());
    }

    public boolean accept(FileHeader entry) {
        String name = entry.getFileName().replace('\\', '/');
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // This is an entry path that names a file rather than a folder. For example, "dir/f.txt"
        // was stored as "dir/f.txt/", which equals the name plus "/".
        if (!entry.isDirectory() && (name + "/").equals(entrypath)) {
            return matches(name.substring(name.lastIndexOf('/') + 1));
        }
        // The entry path's own directory entry is never taken.
        if (!name.startsWith(entrypath) || name.length() == entrypath.length()) {
            return false;
        }
        String rest = name.substring(entrypath.length());
        // Without recurse, a "/" left in the rest means the entry lies deeper than one level below
        // the entry path.
        if (!recurse && rest.indexOf('/') >= 0) {
            return false;
        }
        return matches(rest.substring(rest.lastIndexOf('/') + 1));
    }
}
