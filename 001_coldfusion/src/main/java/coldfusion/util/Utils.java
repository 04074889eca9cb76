package coldfusion.util;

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
        return new File(path.replaceAll("#[^#]*#", Matcher.quoteReplacement(baseDir))).getPath();
    }

    public static String expandPath(String path, PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getBaseTemplatePath(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getDirectoryFromPath(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getFileFromPath(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getFileFullPath(String path, PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getFileFullPath(String path, PageContext pageContext, boolean checkExists) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static File getFullName(String dirPath, String fileName, boolean makeUnique) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getTempDir(PageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getTempFile(PageContext pageContext, String prefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getTempFile(PageContext pageContext, String dir, String prefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static long getFileCheckSum(File f) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static long getMaxHeapSize() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean checkSystemHTTPProxyIsSet() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The list with each element kept once (first occurrence, case-sensitive), empty ones dropped. */
    public static String removeDuplicates(String list, String delimiter) {
        return coldfusion.runtime.ListFunc.ListRemoveDuplicates(list, delimiter, false);
    }

    public static String getContextPath(HttpServletRequest request) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getServletPath(HttpServletRequest request) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getPathInfo(HttpServletRequest request) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getQueryString(HttpServletRequest request) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getRequestURI(HttpServletRequest request) {
        throw new UnsupportedOperationException("not written yet");
    }
}
