package coldfusion.tagext.io;

import java.util.Date;
import java.util.Map;

import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

/**
 * The file operations of cffile, cfdirectory and the file functions.
 */
public class FileUtils {
    /** The character set files are read and written in when none is given. */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /** Checks that the sandbox security lets the page use path. */
    public static void verifyFile(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void copy(String source, String destination) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void move(String source, String destination) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void delete(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Saves the uploaded file of form field control; the result describes the saved file. */
    public static Struct upload(String destination, String control, String accept, String nameConflict,
                                NeoPageContext pageContext, boolean strict) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Saves every uploaded file of the request; one result per file. */
    public static Array uploadAll(String destination, String accept, String nameConflict, NeoPageContext pageContext,
                                  boolean strict, boolean continueOnError, String errors) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The whole file as text in charset, or null for the default charset. */
    public static String readFile(String path, String charset) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] readBinaryFile(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Writes content (text or bytes) to path, replacing the file. */
    public static void writeFile(String path, Object content, String charset) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void appendFile(String path, Object content, boolean addNewLine, String charset) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The MIME type of the file, by its content when checkFile is set, else by its name. */
    public static String getMimeType(String path, boolean checkFile) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets the file's attributes: readonly, hidden, normal... */
    public static void setFileAttributes(String path, String attributes) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Sets the Unix mode of the file, given as an octal number written in decimal digits (e.g. 644). */
    public static void setUnixAccessMode(String path, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setUnixModes(String path, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setLastModified(String path, Date date) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map getFileMetadata(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void createDirectory(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Creates the destination directory of a copy when it does not exist. */
    public static void createDestination(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void copyDirectory(boolean recurse, String filter, String destination, String source) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The directory's entries as an array or a query, as listInfo and type ask. */
    public static Object listFiles(String path, boolean recurse, String listInfo, Object filter, String sort) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object listFiles(String path, boolean recurse, String listInfo, Object filter, String sort,
                                   String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void deleteDirectory(String path, boolean recurse) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void renameDirectory(String path, String newPath) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Serializes instance; writes it to path unless path is null. Returns the bytes. */
    public static byte[] writeObjectToFile(String path, Object instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Reads back an object serialized by writeObjectToFile: from bytes or from a file path. */
    public static Object loadInstance(Object bytesOrPath, NeoPageContext pageContext) {
        throw new UnsupportedOperationException("not written yet");
    }
}
