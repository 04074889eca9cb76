package coldfusion.tagext.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;
import coldfusion.vfs.VFilePermission;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.Part;

/**
 * The file operations of cffile, cfdirectory and the file functions.
 *
 * Paths come in resolved (see Utils.getFileFullPath) unless a method says otherwise. Local files
 * go through java.io/java.nio, virtual ones (ram://...) through VFSFileFactory. A failure is a
 * FileTag.SingleFileOperationException naming the operation and the file, its cause (a
 * FileNotFoundException for a missing file) as the detail.
 */
public class FileUtils {
    /** The character set files are read and written in when none is given. */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /** Checks that the sandbox security lets the page use path. */
    public static void verifyFile(String path) {
        if (path == null || path.length() == 0) {
            throw new FileTag.SingleFileOperationException("verify", new FileNotFoundException("No file path was given."), path);
        }
        SecurityService security = ServiceFactory.getSecurityService();
        // The permission check runs only when both sandbox and JVM security are on. An empty path
        // fails before that either way.
        if (security != null && security.isSandboxSecurityEnabled() && security.isJvmSecurityEnabled()) {
            String full = Utils.getFileFullPath(path, null);
            // Virtual paths need the virtual file permission; a FilePermission would not cover
            // them.
            Permission permission = VFSFileFactory.checkIfVFile(full)
                    ? (Permission) new VFilePermission(full, "read") : new FilePermission(full, "read");
            security.checkPermission(permission);
        }
    }

    public static void copy(String source, String destination) {
        File src = existing(source, "copy");
        File dest = VFSFileFactory.getFileObject(destination);
        // A destination that is an existing directory receives the file under its own name.
        if (dest.isDirectory()) {
            dest = VFSFileFactory.getFileObject(dest, src.getName());
        }
        try {
            // With a virtual file on either side the whole file passes through memory. Files.copy
            // needs two local paths.
            if (src instanceof VFile || dest instanceof VFile) {
                writeBytes(dest, readBytes(src), false);
            } else {
                // REPLACE_EXISTING overwrites a destination file, as the byte copy does.
                Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("copy", e, destination);
        }
    }

    public static void move(String source, String destination) {
        File src = existing(source, "move");
        File dest = VFSFileFactory.getFileObject(destination);
        if (dest.isDirectory()) {
            dest = VFSFileFactory.getFileObject(dest, src.getName());
        }
        try {
            // Virtual to virtual is a rename within the virtual file system.
            if (src instanceof VFile && dest instanceof VFile) {
                if (!src.renameTo(dest)) {
                    throw new IOException("The file could not be moved to " + destination + ".");
                }
            } else if (src instanceof VFile || dest instanceof VFile) {
                // The source is deleted only after the write succeeded; a failed write throws
                // before the delete.
                writeBytes(dest, readBytes(src), false);
                src.delete();
            } else {
                Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Unlike copy, the failure names the source.
            throw new FileTag.SingleFileOperationException("move", e, source);
        }
    }

    public static void delete(String path) {
        File file = existing(path, "delete");
        if (!file.delete()) {
            throw new FileTag.SingleFileOperationException("delete", new IOException("The file could not be deleted."), path);
        }
    }

    /** Saves the uploaded file of form field control; the result describes the saved file. */
    public static Struct upload(String destination, String control, String accept, String nameConflict,
                                NeoPageContext pageContext, boolean strict) {
        FormScope form = formScope(pageContext);
        List parts = form == null ? null : form.getPartsArray();
        for (int i = 0; parts != null && i < parts.size(); i++) {
            Part part = (Part) parts.get(i);
            // With no control, the first file part of the form is taken. A matching part with no
            // file name still ends in the "No file was uploaded" failure.
            if (part.isFile() && (control == null || part.getName().equalsIgnoreCase(control))) {
                return saveUpload(destination, (FilePart) part, tempFileOf(form, part, parts), accept, nameConflict,
                        pageContext, strict);
            }
        }
        throw new FileTag.SingleFileOperationException("upload",
                new FileNotFoundException("The form has no uploaded file" + (control == null ? "" : " in the field " + control) + "."),
                destination);
    }

    /** Saves every uploaded file of the request; one result per file. */
    public static Array uploadAll(String destination, String accept, String nameConflict, NeoPageContext pageContext,
                                  boolean strict, boolean continueOnError, String errors) {
        FormScope form = formScope(pageContext);
        List parts = form == null ? null : form.getPartsArray();
        Array results = new Array();
        Array failures = new Array();
        for (int i = 0; parts != null && i < parts.size(); i++) {
            Part part = (Part) parts.get(i);
            // File inputs left empty send a part without a file name. They are skipped, so they
            // never count as failures.
            if (!part.isFile() || ((FilePart) part).getFileName() == null) {
                continue;
            }
            try {
                results.add(saveUpload(destination, (FilePart) part, tempFileOf(form, part, parts), accept, nameConflict,
                        pageContext, strict));
            } catch (NeoException e) {
                if (!continueOnError) {
                    throw e;
                }
                Struct failure = new Struct();
                failure.put("clientFile", ((FilePart) part).getFileName());
                failure.put("message", e.getMessage());
                failure.put("detail", e.getDetail());
                failures.add(failure);
            }
        }
        // With continueOnError the failures go to the variable the errors argument names.
        if (errors != null && pageContext != null) {
            pageContext.setAttribute(errors, failures);
        }
        return results;
    }

    private static FormScope formScope(NeoPageContext pageContext) {
        // With no page context the current thread's context is used. With neither, there is no
        // form scope and the upload finds no file.
        FusionContext fc = pageContext != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
        return fc == null ? null : fc.formScope;
    }

    /** The temp file FormScope stored for the part: the n-th file of its field. */
    private static File tempFileOf(FormScope form, Part part, List parts) {
        // Temp files are keyed by the upper-cased field name. A key holds a List when the field
        // sent several files, else the File itself.
        Object temp = form.getTempFiles().get(part.getName().toUpperCase());
        if (temp instanceof List) {
            int n = 0;
            // Counts the earlier file parts of the same field, compared case-insensitively, up to
            // this part. part must be in parts (the loop compares by identity), or the index runs
            // past the end.
            for (int i = 0; parts.get(i) != part; i++) {
                if (((Part) parts.get(i)).isFile() && ((Part) parts.get(i)).getName().equalsIgnoreCase(part.getName())) {
                    n++;
                }
            }
            temp = ((List) temp).get(n);
        }
        return (File) temp;
    }

    private static Struct saveUpload(String destination, FilePart part, File temp, String accept, String nameConflict,
                                     NeoPageContext pageContext, boolean strict) {
        String clientFile = part.getFileName();
        if (clientFile == null || temp == null) {
            throw new FileTag.SingleFileOperationException("upload", new FileNotFoundException("No file was uploaded."), destination);
        }
        // The browser may send the whole client path.
        String clientName = Utils.getFileFromPath(clientFile);
        // Strict takes the type from the content, from the client's file name where the content tells none;
        // else the type the request gives, a guess only where it gives none.
        String contentType = strict ? getMimeType(temp.getPath(), true)
                : part.getContentType() != null ? part.getContentType() : mimeTypeByName(clientName);
        // A content check that recognises nothing yields application/octet-stream, and the temp
        // file's own name says nothing of the type. So the client's file name is tried next.
        if (strict && contentType.equals("application/octet-stream")) {
            contentType = mimeTypeByName(clientName);
        }
        // The name lookups may find nothing, so every path ends with a non-null type, which the
        // split at the slash below needs.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        // A null or blank accept list lets any file through.
        if (accept != null && accept.trim().length() > 0 && !accepts(accept, clientName, contentType)) {
            throw new FileTag.SingleFileOperationException("upload",
                    new IOException("The MIME type or the extension of the uploaded file " + clientName + " (" + contentType
                            + ") was not accepted by the server (" + accept + ")."), destination);
        }
        String destPath = Utils.getFileFullPath(destination, pageContext);
        File dest = VFSFileFactory.getFileObject(destPath);
        if (dest.isDirectory()) {
            dest = VFSFileFactory.getFileObject(destPath, clientName);
        }
        // No nameConflict means "error". The value is trimmed and compared in lower case.
        String conflict = nameConflict == null ? "error" : nameConflict.trim().toLowerCase();
        boolean existed = dest.exists();
        // Read before any write, since overwrite replaces the file and its length.
        long oldSize = existed ? dest.length() : 0;
        String attempted = dest.getName();
        boolean saved = true;
        boolean renamed = false;
        if (existed) {
            if (conflict.equals("error")) {
                throw new FileTag.SingleFileOperationException("upload",
                        new IOException("The file " + attempted + " already exists in the destination."), dest.getPath());
            } else if (conflict.equals("skip")) {
                saved = false;
            } else if (conflict.equals("makeunique")) {
                String parent = dest.getParent();
                // Only the target name changes; the page's directory is kept. Virtual files get a
                // number before the extension, local ones go through Utils.getFullName.
                dest = dest instanceof VFile ? uniqueVirtual(parent, attempted) : Utils.getFullName(parent, attempted, true);
                renamed = true;
            } else if (!conflict.equals("overwrite")) {
                throw new FileTag.SingleFileOperationException("upload",
                        new IllegalArgumentException("The name conflict " + nameConflict + " is not error, skip, overwrite or makeunique."),
                        destination);
            }
        }
        if (saved) {
            try {
                writeBytes(dest, readBytes(temp), false);
            } catch (IOException e) {
                throw new FileTag.SingleFileOperationException("upload", e, dest.getPath());
            }
        }
        Struct result = new Struct();
        int slash = contentType.indexOf('/');
        result.put("attemptedServerFile", attempted);
        result.put("clientDirectory", Utils.getDirectoryFromPath(clientFile));
        result.put("clientFile", clientName);
        result.put("clientFileExt", extension(clientName));
        result.put("clientFileName", baseName(clientName));
        // For example, "text/plain" gives contentType "text" and contentSubType "plain". A type
        // without a slash is kept whole with an empty subtype.
        result.put("contentType", slash < 0 ? contentType : contentType.substring(0, slash));
        result.put("contentSubType", slash < 0 ? "" : contentType.substring(slash + 1));
        result.put("fileExisted", Boolean.valueOf(existed));
        // The size of the upload itself, from the temp file, even when skip left it unsaved.
        result.put("fileSize", new Double(temp.length()));
        result.put("fileWasAppended", Boolean.FALSE);
        // Overwritten only when a file existed and this upload replaced it: skip and makeunique
        // both report false.
        result.put("fileWasOverwritten", Boolean.valueOf(existed && saved && !renamed));
        result.put("fileWasRenamed", Boolean.valueOf(renamed));
        result.put("fileWasSaved", Boolean.valueOf(saved));
        result.put("oldFileSize", new Double(oldSize));
        result.put("serverDirectory", dest.getParent());
        result.put("serverFile", dest.getName());
        result.put("serverFileExt", extension(dest.getName()));
        result.put("serverFileName", baseName(dest.getName()));
        result.put("timeCreated", new Date(dest.lastModified()));
        result.put("timeLastModified", new Date(dest.lastModified()));
        return result;
    }

    /** The extension without its dot, "" when there is none. */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 so a name that only starts with a dot, like ".profile", has no extension.
        // "a.tar.gz" gives "gz".
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static File uniqueVirtual(String dir, String name) {
        File file = VFSFileFactory.getFileObject(dir, name);
        for (int i = 1; file.exists(); i++) {
            // For example, "a.txt" tries "a1.txt", "a2.txt", ... and "README" tries "README1". It
            // returns the first name that does not exist.
            file = VFSFileFactory.getFileObject(dir, baseName(name) + i + (extension(name).length() > 0 ? "." + extension(name) : ""));
        }
        return file;
    }

    /** accept is a comma-separated list of extensions (".txt") and MIME types ("image/*", "text/plain"). */
    private static boolean accepts(String accept, String name, String contentType) {
        String[] items = accept.split(",");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim().toLowerCase();
            if (item.startsWith(".")) {
                if (name.toLowerCase().endsWith(item)) {
                    return true;
                }
            } else if (item.equals("*") || item.equals("*/*") || item.equals(contentType.toLowerCase())
                    || (item.endsWith("/*") && contentType.toLowerCase().startsWith(item.substring(0, item.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /** The whole file as text in charset, or null for the default charset. */
    public static String readFile(String path, String charset) {
        try {
            return new String(readBytes(existing(path, "read")), charset == null ? DEFAULT_CHARSET : charset);
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("read", e, path);
        }
    }

    public static byte[] readBinaryFile(String path) {
        try {
            return readBytes(existing(path, "read"));
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("read", e, path);
        }
    }

    /** Writes content (text or bytes) to path, replacing the file. */
    public static void writeFile(String path, Object content, String charset) {
        try {
            writeBytes(VFSFileFactory.getFileObject(path), toBytes(content, charset), false);
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("write", e, path);
        }
    }

    /** Adds content at the end of the file, then a line end when addNewLine is set. */
    public static void appendFile(String path, Object content, boolean addNewLine, String charset) {
        try {
            byte[] bytes = toBytes(content, charset);
            if (addNewLine) {
                // The line end is encoded in the content's charset so both parts share one
                // encoding. They are joined into one array so the append is a single write.
                byte[] nl = IOUtils.lineSeparator.getBytes(charset == null ? DEFAULT_CHARSET : charset);
                byte[] all = new byte[bytes.length + nl.length];
                System.arraycopy(bytes, 0, all, 0, bytes.length);
                System.arraycopy(nl, 0, all, bytes.length, nl.length);
                bytes = all;
            }
            writeBytes(VFSFileFactory.getFileObject(path), bytes, true);
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("append", e, path);
        }
    }

    private static byte[] toBytes(Object content, String charset) throws IOException {
        // Bytes are written as given, and charset plays no part for them.
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        return Cast._String(content).getBytes(charset == null ? DEFAULT_CHARSET : charset);
    }

    private static byte[] readBytes(File file) throws IOException {
        if (!(file instanceof VFile)) {
            return Files.readAllBytes(file.toPath());
        }
        InputStream in = VFSFileFactory.getInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1, copying only the n bytes each call delivered.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeBytes(File file, byte[] bytes, boolean append) throws IOException {
        OutputStream out = file instanceof VFile ? ((VFile) file).getOutputStream(append)
                : new java.io.FileOutputStream(file, append);
        try {
            // close in finally releases the file even when the write fails.
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** The file, which must exist (as a file or folder); else the operation fails as file-not-found. */
    private static File existing(String path, String operation) {
        // A directory counts as existing too.
        File file = VFSFileFactory.getFileObject(path);
        if (!file.exists()) {
            throw new FileTag.SingleFileOperationException(operation,
                    new FileNotFoundException("The file " + path + " does not exist."), path);
        }
        return file;
    }

    /** The MIME type of the file, by its content when checkFile is set, else by its name. */
    public static String getMimeType(String path, boolean checkFile) {
        String type = null;
        if (checkFile) {
            File file = existing(path, "getmimetype");
            try {
                // guessContentTypeFromStream needs a stream that supports mark and reset, which
                // the buffering provides.
                InputStream in = new java.io.BufferedInputStream(VFSFileFactory.getInputStream(file));
                try {
                    type = URLConnection.guessContentTypeFromStream(in);
                } finally {
                    in.close();
                }
                // probeContentType needs a real Path, so virtual files only get the content check.
                if (type == null && !(file instanceof VFile)) {
                    type = Files.probeContentType(file.toPath());
                }
            } catch (IOException e) {
                throw new FileTag.SingleFileOperationException("getmimetype", e, path);
            }
        }
        if (type == null) {
            type = mimeTypeByName(path);
        }
        // Never returns null: application/octet-stream is the last fallback.
        return type == null ? "application/octet-stream" : type;
    }

    private static String mimeTypeByName(String name) {
        // Only the file name is looked up, by its extension. The folders of the path play no part.
        String type = URLConnection.getFileNameMap().getContentTypeFor(Utils.getFileFromPath(name));
        if (type == null) {
            try {
                // The file need not exist; probeContentType guesses from the name, and a failure
                // counts as no type.
                type = Files.probeContentType(new File(Utils.getFileFromPath(name)).toPath());
            } catch (IOException e) {
                type = null;
            }
        }
        return type;
    }

    /** Sets the file's attributes: readonly, hidden, normal... */
    public static void setFileAttributes(String path, String attributes) {
        File file = existing(path, "setattributes");
        String[] names = attributes.split(",");
        // The view is null where the file system has no DOS attributes. There readonly and normal
        // still work through java.io, but hidden, system and archive fail.
        DosFileAttributeView dos = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        try {
            for (int i = 0; i < names.length; i++) {
                // Attributes apply left to right, so "readonly,normal" leaves the file writable.
                // Empty items from stray commas are ignored.
                String name = names[i].trim().toLowerCase();
                if (name.equals("readonly")) {
                    // Clears write permission for everyone (ownerOnly false). The normal branch
                    // restores it for the owner only.
                    file.setWritable(false, false);
                } else if (name.equals("normal")) {
                    // normal clears every other attribute
                    file.setWritable(true, true);
                    if (dos != null) {
                        dos.setHidden(false);
                        dos.setSystem(false);
                        dos.setArchive(false);
                    }
                } else if (name.equals("hidden") || name.equals("system") || name.equals("archive")) {
                    if (dos == null) {
                        throw new FileTag.AttributesNotSupportedException();
                    }
                    if (name.equals("hidden")) {
                        dos.setHidden(true);
                    } else if (name.equals("system")) {
                        dos.setSystem(true);
                    } else {
                        dos.setArchive(true);
                    }
                } else if (name.length() > 0) {
                    throw new FileTag.SingleFileOperationException("setattributes",
                            new IllegalArgumentException("The attribute " + name + " is not readonly, hidden, system, archive or normal."), path);
                }
            }
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("setattributes", e, path);
        }
    }

    /** Sets the Unix mode of the file, given as an octal number written in decimal digits (e.g. 644). */
    public static void setUnixAccessMode(String path, int mode) {
        // setUnixModes checks no existence itself, so a missing file fails as file-not-found here
        // first.
        existing(path, "setaccessmode");
        setUnixModes(path, mode);
    }

    /** The digits of mode are octal: 644 is rw-r--r--. */
    public static void setUnixModes(String path, int mode) {
        int bits;
        try {
            // The decimal digits are read as octal. For example, mode 644 becomes 0644 = 420 =
            // rw-r--r--. A digit 8 or 9 (e.g. 648) throws NumberFormatException, and a negative
            // mode parses to a negative number, which the range check rejects.
            bits = Integer.parseInt(String.valueOf(mode), 8);
        } catch (NumberFormatException e) {
            throw new FileTag.SingleFileOperationException("setaccessmode", e, path);
        }
        // Allows at most three octal digits: 1000 parses to 01000 = 512 and is refused. Setuid,
        // setgid and sticky bits cannot be set here.
        if (bits < 0 || bits > 0777) {
            throw new FileTag.SingleFileOperationException("setaccessmode",
                    new IllegalArgumentException("The mode " + mode + " is not three octal digits."), path);
        }
        File file = VFSFileFactory.getFileObject(path);
        // Virtual files and file systems without POSIX attributes have no mode.
        if (file instanceof VFile
                || Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS) == null) {
            throw new FileTag.ModeNotSupportedException();
        }
        PosixFilePermission[] order = {
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };
        Set perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < order.length; i++) {
            // Walks the nine mode bits from high to low: i = 0 tests 0400 (owner read) and i = 8
            // tests 01 (others execute). The array above must stay in that same order.
            if ((bits & (0400 >> i)) != 0) {
                perms.add(order[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (IOException e) {
            throw new FileTag.SingleFileOperationException("setaccessmode", e, path);
        }
    }

    public static void setLastModified(String path, Date date) {
        File file = existing(path, "setlastmodified");
        if (!file.setLastModified(date.getTime())) {
            throw new FileTag.SingleFileOperationException("setlastmodified",
                    new IOException("The modification time could not be set."), path);
        }
    }

    /**
     * name, path, parent, type ("file" or "directory"), size, lastmodified, canRead, canWrite,
     * isHidden.
     */
    public static Map getFileMetadata(String path) {
        File file = existing(path, "getinfo");
        Struct info = new Struct();
        info.put("name", file.getName());
        info.put("path", file.getAbsolutePath());
        info.put("parent", file.getParent());
        info.put("type", file.isDirectory() ? "directory" : "file");
        info.put("size", new Double(file.length()));
        info.put("lastmodified", new Date(file.lastModified()));
        info.put("canRead", Boolean.valueOf(file.canRead()));
        info.put("canWrite", Boolean.valueOf(file.canWrite()));
        info.put("isHidden", Boolean.valueOf(file.isHidden()));
        return info;
    }

    public static void createDirectory(String path) {
        File dir = VFSFileFactory.getFileObject(path);
        // An existing directory is a failure here. mkdirs also creates missing parent folders.
        if (dir.exists()) {
            throw new FileTag.SingleFileOperationException("createdirectory",
                    new IOException("The directory " + path + " already exists."), path);
        }
        if (!dir.mkdirs()) {
            throw new FileTag.SingleFileOperationException("createdirectory",
                    new IOException("The directory could not be created."), path);
        }
    }

    /**
     * Creates the destination directory of a copy when it does not exist. The path comes as the
     * page gave it, so it is resolved here.
     */
    public static void createDestination(String path) {
        File dir = VFSFileFactory.getFileObject(Utils.getFileFullPath(path, null));
        // Unlike createDirectory, an existing directory is fine here.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileTag.SingleFileOperationException("createdirectory",
                    new IOException("The directory could not be created."), path);
        }
    }

    /** Copies the files of source matching filter (see listFiles) into destination, the subfolders too with recurse. */
    public static void copyDirectory(boolean recurse, String filter, String destination, String source) {
        File src = existing(source, "copydirectory");
        if (!src.isDirectory()) {
            throw new FileTag.SingleFileOperationException("copydirectory",
                    new FileNotFoundException("The directory " + source + " does not exist."), source);
        }
        File dest = VFSFileFactory.getFileObject(destination);
        if (!dest.exists() && !dest.mkdirs()) {
            throw new FileTag.SingleFileOperationException("copydirectory",
                    new IOException("The directory could not be created."), destination);
        }
        // The filter applies to files only. With recurse, every subfolder is descended into
        // whatever its name.
        Pattern glob = filter == null || filter.length() == 0 ? null : globPattern(filter);
        File[] children = sortedChildren(src);
        for (int i = 0; i < children.length; i++) {
            File child = children[i];
            if (child.isDirectory()) {
                if (recurse) {
                    // The recursive call creates the matching destination subfolder. Files already
                    // in the destination are overwritten.
                    copyDirectory(true, filter, VFSFileFactory.getFileObject(dest, child.getName()).getPath(), child.getPath());
                }
            } else if (glob == null || glob.matcher(child.getName()).matches()) {
                try {
                    writeBytes(VFSFileFactory.getFileObject(dest, child.getName()), readBytes(child), false);
                } catch (IOException e) {
                    throw new FileTag.SingleFileOperationException("copydirectory", e, child.getPath());
                }
            }
        }
    }

    /** The directory's entries as an array or a query, as listInfo and type ask. */
    public static Object listFiles(String path, boolean recurse, String listInfo, Object filter, String sort) {
        // Lists files and folders alike.
        return listFiles(path, recurse, listInfo, filter, sort, "all");
    }

    /**
     * listInfo "path" (full paths), "name" (names; with recurse, paths relative to the listed
     * directory) or "query" (name, size, type, dateLastModified, attributes, mode, directory);
     * filter a glob ("*.txt", several joined by '|') or a function given the path; sort a list
     * of "column [asc|desc]"; type "all", "file" or "dir".
     */
    public static Object listFiles(String path, boolean recurse, String listInfo, Object filter, String sort,
                                   String type) {
        // A missing path and a plain file both fail as a missing directory.
        File dir = VFSFileFactory.getFileObject(path);
        if (!dir.isDirectory()) {
            throw new FileTag.SingleFileOperationException("list",
                    new FileNotFoundException("The directory " + path + " does not exist."), path);
        }
        String kind = type == null ? "all" : type.trim().toLowerCase();
        List entries = new ArrayList();
        // Entries come parent before children, each folder's children in name order. So an
        // unsorted listing is still repeatable, and since Collections.sort is stable, ties in sort
        // keep that order.
        collect(dir, recurse, filter, kind, entries);
        if (sort != null && sort.trim().length() > 0) {
            Collections.sort(entries, sortOrder(sort));
        }
        // No listInfo, or any value other than "name" or "query", lists full paths.
        String info = listInfo == null ? "path" : listInfo.trim().toLowerCase();
        String base = dir.getPath();
        if (info.equals("query")) {
            String[] columns = { "name", "size", "type", "dateLastModified", "attributes", "mode", "directory" };
            QueryTable query = new QueryTable(0, columns);
            for (int i = 0; i < entries.size(); i++) {
                File f = (File) entries.get(i);
                // With recurse, names are relative to the listed folder. The type column reads
                // "Dir" or "File".
                query.addRow(new Object[] { recurse ? relative(base, f) : f.getName(), new Double(f.length()),
                        f.isDirectory() ? "Dir" : "File", new Date(f.lastModified()), attributesOf(f), modeOf(f), f.getParent() });
            }
            return query;
        }
        Array list = new Array();
        for (int i = 0; i < entries.size(); i++) {
            File f = (File) entries.get(i);
            list.add(info.equals("name") ? (recurse ? relative(base, f) : f.getName()) : f.getPath());
        }
        return list;
    }

    private static void collect(File dir, boolean recurse, Object filter, String kind, List entries) {
        File[] children = sortedChildren(dir);
        // An empty string filter means no glob, so every entry matches.
        Pattern glob = filter instanceof String && ((String) filter).length() > 0 ? globPattern((String) filter) : null;
        for (int i = 0; i < children.length; i++) {
            File child = children[i];
            boolean isDir = child.isDirectory();
            // A type other than all, file or dir lists nothing.
            boolean wanted = kind.equals("all") || (kind.equals("dir") ? isDir : kind.equals("file") && !isDir);
            if (wanted && matches(child, glob, filter)) {
                entries.add(child);
            }
            // Descends into a folder even when the folder itself was filtered out.
            if (isDir && recurse) {
                collect(child, true, filter, kind, entries);
            }
        }
    }

    private static boolean matches(File file, Pattern glob, Object filter) {
        if (filter instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) filter;
            FusionContext fc = FusionContext.getCurrent();
            try {
                // The function gets the full path of every entry, folders too, and its result is
                // cast to boolean. NeoExceptions pass unchanged and anything else is wrapped.
                return Cast._boolean(CFPage._invokeUDF(udf, udf.getName(), (CFPage) fc.pageContext.getPage(),
                        new Object[] { file.getPath() }));
            } catch (NeoException e) {
                throw e;
            } catch (Throwable t) {
                throw new NeoException(t);
            }
        }
        return glob == null || glob.matcher(file.getName()).matches();
    }

    private static File[] sortedChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return new File[0];
        }
        java.util.Arrays.sort(children, new Comparator() {
            public int compare(Object a, Object b) {
                // Case-sensitive: "B.txt" sorts before "a.txt".
                return ((File) a).getName().compareTo(((File) b).getName());
            }
        });
        return children;
    }

    /** A glob ('*' any run, '?' one character), alternatives joined by '|', matched without regard to case. */
    private static Pattern globPattern(String filter) {
        StringBuilder re = new StringBuilder();
        String[] globs = filter.split("\\|");
        for (int g = 0; g < globs.length; g++) {
            if (g > 0) {
                re.append('|');
            }
            String glob = globs[g].trim();
            for (int i = 0; i < glob.length(); i++) {
                char c = glob.charAt(i);
                if (c == '*') {
                    re.append(".*");
                } else if (c == '?') {
                    re.append('.');
                } else {
                    // Each other character is quoted, so '.' in "*.txt" is a literal dot.
                    re.append(Pattern.quote(String.valueOf(c)));
                }
            }
        }
        // matches() needs the whole name to fit one alternative: "*.txt" matches "NOTES.TXT" but
        // not "notes.txt.bak".
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
    }

    private static Comparator sortOrder(String sort) {
        final String[] keys = sort.split(",");
        return new Comparator() {
            public int compare(Object a, Object b) {
                for (int i = 0; i < keys.length; i++) {
                    // Each key is "column [asc|desc]", in any case. A missing or unknown direction
                    // sorts ascending.
                    String[] words = keys[i].trim().toLowerCase().split("\\s+");
                    int c = compareBy(words[0], (File) a, (File) b);
                    if (words.length > 1 && words[1].equals("desc")) {
                        c = -c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        };
    }

    private static int compareBy(String column, File a, File b) {
        if (column.equals("size")) {
            return Long.compare(a.length(), b.length());
        } else if (column.equals("datelastmodified")) {
            return Long.compare(a.lastModified(), b.lastModified());
        } else if (column.equals("type")) {
            // false sorts before true, so ascending puts files before directories.
            return Boolean.compare(a.isDirectory(), b.isDirectory());
        } else if (column.equals("directory")) {
            return String.valueOf(a.getParent()).compareToIgnoreCase(String.valueOf(b.getParent()));
        } else if (column.equals("name")) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
        // An unknown column fails only when a comparison runs, so a listing of fewer than two
        // entries does not fail.
        throw new FileTag.SingleFileOperationException("list",
                new IllegalArgumentException("The sort column " + column + " is not name, size, type, datelastmodified or directory."), a.getParent());
    }

    private static String relative(String base, File file) {
        String p = file.getPath();
        // For example, base "/d" and "/d/sub/a.txt" give "sub/a.txt". The leading separator of
        // either kind is stripped.
        return p.startsWith(base) ? p.substring(base.length()).replaceFirst("^[/\\\\]", "") : file.getName();
    }

    private static String attributesOf(File f) {
        if (f instanceof VFile) {
            return "";
        }
        DosFileAttributeView dos = Files.getFileAttributeView(f.toPath(), DosFileAttributeView.class);
        // "R" when not writable, "H" added for DOS hidden, e.g. "RH". Virtual files have none.
        StringBuilder attrs = new StringBuilder(f.canWrite() ? "" : "R");
        try {
            if (dos != null && dos.readAttributes().isHidden()) {
                attrs.append('H');
            }
        } catch (IOException e) {
            // attributes that cannot be read are left out
        }
        return attrs.toString();
    }

    /** The Unix mode as octal digits ("644"), "" where there is none. */
    private static String modeOf(File f) {
        if (f instanceof VFile || Files.getFileAttributeView(f.toPath(), PosixFileAttributeView.class) == null) {
            return "";
        }
        try {
            Set perms = Files.getPosixFilePermissions(f.toPath());
            // Relies on PosixFilePermission declaring its constants owner, group, others, each
            // read, write, execute, which matches the bit order in setUnixModes. For example, 0644
            // gives "644". Leading zeros are dropped, so 044 gives "44" and no permissions gives
            // "0".
            PosixFilePermission[] order = PosixFilePermission.values();
            int bits = 0;
            for (int i = 0; i < order.length; i++) {
                if (perms.contains(order[i])) {
                    bits |= 0400 >> i;
                }
            }
            return Integer.toOctalString(bits);
        } catch (IOException e) {
            return "";
        }
    }

    public static void deleteDirectory(String path, boolean recurse) {
        File dir = existing(path, "deletedirectory");
        if (!dir.isDirectory()) {
            throw new FileTag.SingleFileOperationException("deletedirectory",
                    new FileNotFoundException("The directory " + path + " does not exist."), path);
        }
        File[] children = dir.listFiles();
        if (children != null && children.length > 0) {
            if (!recurse) {
                throw new FileTag.SingleFileOperationException("deletedirectory",
                        new IOException("The directory is not empty."), path);
            }
            // Depth first: a folder's contents go before the folder. A failure stops midway, and
            // what was deleted stays deleted.
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    deleteDirectory(children[i].getPath(), true);
                } else if (!children[i].delete()) {
                    throw new FileTag.SingleFileOperationException("deletedirectory",
                            new IOException("The file could not be deleted."), children[i].getPath());
                }
            }
        }
        if (!dir.delete()) {
            throw new FileTag.SingleFileOperationException("deletedirectory",
                    new IOException("The directory could not be deleted."), path);
        }
    }

    /**
     * Both paths come as the page gave them; a relative newPath is taken from the folder that
     * holds the directory.
     */
    public static void renameDirectory(String path, String newPath) {
        String full = Utils.getFileFullPath(path, null);
        File dir = existing(full, "renamedirectory");
        if (!dir.isDirectory()) {
            throw new FileTag.SingleFileOperationException("renamedirectory",
                    new FileNotFoundException("The directory " + path + " does not exist."), path);
        }
        // A virtual or absolute newPath is used as given. Otherwise it is a sibling: "/a/b" with
        // "c" becomes "/a/c".
        File dest = VFSFileFactory.checkIfVFile(newPath) || new File(newPath).isAbsolute()
                ? VFSFileFactory.getFileObject(newPath) : VFSFileFactory.getFileObject(dir.getParent(), newPath);
        // An existing target is refused rather than replaced or merged into.
        if (dest.exists()) {
            throw new FileTag.SingleFileOperationException("renamedirectory",
                    new IOException("The directory " + dest.getPath() + " already exists."), path);
        }
        if (!dir.renameTo(dest)) {
            throw new FileTag.SingleFileOperationException("renamedirectory",
                    new IOException("The directory could not be renamed to " + dest.getPath() + "."), path);
        }
    }

    /** Serializes instance; writes it to path unless path is null. Returns the bytes. */
    public static byte[] writeObjectToFile(String path, Object instance) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(instance);
            // Closing first flushes the stream, so toByteArray holds the whole object.
            out.close();
            if (path != null) {
                writeBytes(VFSFileFactory.getFileObject(path), bytes.toByteArray(), false);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            // Without a path the failure is named ObjectSave, with one it is a write.
            throw new FileTag.SingleFileOperationException(path == null ? "ObjectSave" : "write", e, path);
        }
    }

    /** Reads back an object serialized by writeObjectToFile: from bytes or from a file path. */
    public static Object loadInstance(Object bytesOrPath, NeoPageContext pageContext) {
        String path = null;
        try {
            byte[] bytes;
            if (bytesOrPath instanceof byte[]) {
                bytes = (byte[]) bytesOrPath;
            } else {
                path = Utils.getFileFullPath(bytesOrPath.toString(), pageContext);
                bytes = readBytes(existing(path, "read"));
            }
            // Classes are looked up in the loader of the running thread, where the page's classes are.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        // initialize false loads the class without running its static
                        // initialisers. A class the thread's loader lacks falls back to the
                        // stream's default resolution.
                        return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // As in writeObjectToFile, byte input fails as ObjectLoad and a file as a read.
            throw new FileTag.SingleFileOperationException(path == null ? "ObjectLoad" : "read", e, path);
        } catch (ClassNotFoundException e) {
            throw new FileTag.SingleFileOperationException(path == null ? "ObjectLoad" : "read", e, path);
        }
    }
}
