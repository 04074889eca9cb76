package coldfusion.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;

/**
 * The analysed trees of the templates, cached by path, modification time and size: a template is
 * read, parsed and analysed again when its file changed.
 */
public final class TemplateCache {

    private TemplateCache() {
    }

    private static final class Entry {
        final FileTime lastModified;
        final long length;
        final EvaluateFunction body;

        Entry(FileTime lastModified, long length, EvaluateFunction body) {
            this.lastModified = lastModified;
            this.length = length;
            this.body = body;
        }
    }

    /**
     * Shared by all threads and guarded by synchronizing on the map itself; entries are replaced
     * but never removed.
     */
    private static final Map<String, Entry> cache = new HashMap<String, Entry>();

    /** The analysed tree of the template file, compiled when it is new or changed. */
    public static EvaluateFunction get(File file) throws IOException, ParseException {
        // The canonical path gives one entry to a file reached by different paths.
        String path = file.getCanonicalPath();
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        // Time and size are read before compiling, so a file changed during the compile is stored
        // with the older stamp and is compiled again on the next call.
        FileTime modified = Files.getLastModifiedTime(file.toPath());
        long length = file.length();
        // The lock covers only the lookup and the store, not the compile. Two threads may compile
        // the same template at once, and the last store wins.
        synchronized (cache) {
            Entry e = cache.get(path);
            // A change in either the time or the size compiles the template again.
            if (e != null && e.lastModified.equals(modified) && e.length == length) {
                return e.body;
            }
        }
        // The file compiled is the one at the canonical path, which is also the key the entry is
        // stored under.
        EvaluateFunction body = new EvaluateFunction(compile(new File(path)), false);
        synchronized (cache) {
            cache.put(path, new Entry(modified, length, body));
        }
        return body;
    }

    /** Reads, parses and analyses a template; a page encoding the page asks for is honoured. */
    static Node compile(File file) throws IOException, ParseException {
        InputStream in = new FileInputStream(file);
        try {
            TemplateReader reader = new TemplateReader(in);
            String text = readAll(reader);
            String encoding = null;
            // At most two passes. The first decodes with no encoding set; if the page asks for
            // another, the text is read again with it, and a second conflict is thrown.
            while (true) {
                // Each pass gets a fresh context and parser, so nothing from the wrongly decoded
                // text is kept.
                NeoTranslationContext tc = new NeoTranslationContext(file, className(file));
                cfml40 parser = new cfml40(new StringCharStream(text));
                parser.setTranslationContext(tc);
                parser.setInputEncoding(encoding);
                try {
                    Node root = parser.start();
                    return Treewalker.postorder(root, new SemanticAnalyzer(tc));
                } catch (ConflictingEncodingSpecificationException e) {
                    if (encoding != null) {
                        throw e;
                    }
                    encoding = e.desiredEncoding;
                    reader.resetEncoding(encoding);
                    text = readAll(reader);
                }
            }
        } finally {
            in.close();
        }
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder b = new StringBuilder();
        char[] buf = new char[8192];
        // Reads until read gives -1.
        for (int n; (n = reader.read(buf)) > 0;) {
            b.append(buf, 0, n);
        }
        return b.toString();
    }

    /** A Java-like class name for the page, as the translation context keeps one. */
    private static String className(File file) {
        // Every character but an ASCII letter or digit becomes "_", and the prefix keeps a leading
        // digit out: "my-page.cfm" gives "cfmy_page_cfm" and "1.cfm" gives "cf1_cfm".
        return "cf" + file.getName().replaceAll("[^A-Za-z0-9]", "_");
    }
}
