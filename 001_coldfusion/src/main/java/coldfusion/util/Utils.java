package coldfusion.util;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.io.FileTag;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Path, request and system helpers.
 */
public class Utils {

    /** The canonical path, or the absolute path when the file system cannot give one. */
    public static String getCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Resolves a path holding "#" placeholders against baseDir: each "#name#" stands for baseDir,
     * e.g. "#root#/logs" is baseDir's logs folder. A path without one is returned as it is.
     */
    public static String getResolvedPath(String path, String baseDir) {
        if (path.indexOf('#') < 0) {
            return path;
        }
        // quoteReplacement keeps '\' and '$' in baseDir literal, as in Windows paths. The pattern
        // also matches "##", which is replaced too.
        return new File(path.replaceAll("#[^#]*#", Matcher.quoteReplacement(baseDir))).getPath();
    }

    public static String expandPath(String path, PageContext pageContext) {
        // A path starting with a separator is taken from the web root, any other from the folder
        // of the requested page; "." and ".." are resolved and a trailing separator is kept.
        FusionContext fc = pageContext instanceof NeoPageContext
                ? ((NeoPageContext) pageContext).getFusionContext() : FusionContext.getCurrent();
        String real = fc.getRealPath(path, true);
        // normalize drops a trailing separator, which is added back below when the path had one.
        String expanded = new File(real).toPath().normalize().toString();
        boolean dir = path.endsWith("/") || path.endsWith("\\");
        return dir && !expanded.endsWith(File.separator) ? expanded + File.separator : expanded;
    }

    public static String getBaseTemplatePath(PageContext pageContext) {
        // The page the request asked for, not a page it includes.
        return ((NeoPageContext) pageContext).getFusionContext().getPagePath();
    }

    public static String getDirectoryFromPath(String path) {
        // Up to and with the last separator, '/' or '\\'; "" when there is none.
        return path.substring(0, lastSeparator(path) + 1);
    }

    public static String getFileFromPath(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    public static String getFileFullPath(String path, PageContext pageContext) {
        return getFileFullPath(path, pageContext, false);
    }

    public static String getFileFullPath(String path, PageContext pageContext, boolean checkExists) {
        // Virtual files and absolute paths stay as they are; a relative path is taken from the
        // folder of the calling template, as the request's FusionContext gives it, or from the
        // working folder outside a request. With checkExists, an absolute path whose folder does
        // not exist is also taken from the template's folder ("/out.png" beside the page).
        if (VFSFileFactory.checkIfVFile(path)) {
            return path;
        }
        File file = new File(path);
        if (file.isAbsolute()) {
            File parent = file.getAbsoluteFile().getParentFile();
            // A root path has no parent and is kept as it is.
            if (!checkExists || file.exists() || parent == null || parent.exists()) {
                return file.getPath();
            }
        }
        FusionContext fc = pageContext instanceof NeoPageContext
                ? ((NeoPageContext) pageContext).getFusionContext() : FusionContext.getCurrent();
        String pagePath = fc == null ? null : fc.getPagePath();
        if (pagePath == null) {
            // Outside a request, the path is taken from the working folder.
            return file.getAbsolutePath();
        }
        return new File(new File(pagePath).getAbsoluteFile().getParentFile(), path).getPath();
    }

    public static File getFullName(String dirPath, String fileName, boolean makeUnique) {
        // With makeUnique an existing name gets a number before its extension: a.txt, a1.txt...
        File file = new File(dirPath, fileName);
        // Because the test is dot > 0, a name starting with '.', like ".cfg", has no extension and
        // becomes ".cfg1".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; makeUnique && file.exists(); i++) {
            file = new File(dirPath, base + i + ext);
        }
        return file;
    }

    public static String getTempDir(PageContext pageContext) {
        // The servlet container's temp folder when the page runs in one, else the JVM's; with a
        // trailing separator.
        Object dir = null;
        if (pageContext != null && pageContext.getServletContext() != null) {
            dir = pageContext.getServletContext().getAttribute("javax.servlet.context.tempdir");
        }
        // The container stores its temp folder under this attribute as a File. Anything else falls
        // back to java.io.tmpdir.
        String path = dir instanceof File ? ((File) dir).getAbsolutePath() : System.getProperty("java.io.tmpdir");
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static String getTempFile(PageContext pageContext, String prefix) {
        return getTempFile(pageContext, getTempDir(pageContext), prefix);
    }

    public static String getTempFile(PageContext pageContext, String dir, String prefix) {
        // Creates an empty file named from the prefix and a unique number, ending in ".tmp".
        String folder = getFileFullPath(dir, pageContext);
        // File.createTempFile rejects a prefix under 3 characters, so "a" becomes "a__".
        while (prefix.length() < 3) {
            prefix = prefix + "_";
        }
        try {
            return File.createTempFile(prefix, ".tmp", new File(folder)).getAbsolutePath();
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("create", e, folder);
        }
    }

    /** The CRC-32 of the file's bytes; -1 when the file cannot be read. */
    public static long getFileCheckSum(File f) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                crc.update(buf, 0, n);
            }
        } catch (java.io.IOException e) {
            // A CRC-32 value is never negative, so -1 cannot be mistaken for a checksum.
            return -1;
        }
        return crc.getValue();
    }

    /**
     * This rounds down: 1610612736 bytes gives 1536. maxMemory is Long.MAX_VALUE when the JVM sets
     * no limit.
     */
    public static long getMaxHeapSize() {
        // In MB, the unit of the in-memory file system's sizes.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /** True when the JVM names an HTTP proxy (the system property http.proxyHost). */
    public static boolean checkSystemHTTPProxyIsSet() {
        String host = System.getProperty("http.proxyHost");
        // A blank value counts as not set.
        return host != null && host.trim().length() > 0;
    }

    /** The list with each element kept once (first occurrence, case-sensitive), empty ones dropped. */
    public static String removeDuplicates(String list, String delimiter) {
        return coldfusion.runtime.ListFunc.ListRemoveDuplicates(list, delimiter, false);
    }

    /**
     * The later of the two separators counts, so a mixed path like "c:\web/a.cfm" splits at '/'.
     * The result is -1 when there is no separator.
     */
    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    public static String getContextPath(HttpServletRequest request) {
        return request.getContextPath();
    }

    public static String getServletPath(HttpServletRequest request) {
        return request.getServletPath();
    }

    /**
     * getPathInfo and getQueryString give null when the request has no path info or no query
     * string.
     */
    public static String getPathInfo(HttpServletRequest request) {
        return request.getPathInfo();
    }

    public static String getQueryString(HttpServletRequest request) {
        return request.getQueryString();
    }

    public static String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI();
    }
}
