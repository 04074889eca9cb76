/*
 * Implements a JSP body tag that lists, builds, updates, extracts, deletes from and reads entries
 * of zip archives through the zip4j library, for both local files and virtual-file-system files.
 * Attribute setters validate and store their values in fields. doStartTag runs the two read
 * actions at once; for the other actions it builds a ZipFilter and lets the body run, so ZipParam
 * objects can be added through addZipParams, and doEndTag then dispatches list, zip, unzip or
 * delete. Building an archive goes through getEntriesVsFileMap, which maps entry names to ZipParam
 * holders, and then writeEntriesToZip, which either streams those entries into a new archive or
 * appends them to an existing one. Entries already in an archive are selected by matchesFilter,
 * using either the tag-level filter or each ZipParam's own filter.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ExpressionException;
import coldfusion.server.RuntimeService;
import coldfusion.tagext.GenericTag;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

/**
 * Zip Tag implementation.
 * Possible values for action:
 * <ul>
 * <li>list: returns contents of the zip file, contents include files/directories along with their size and path
 * <li>zip: creates a new zip file from source, overwrites it if overwrite = true;
 * if the file already exists and overwrite = false (default) the entries are added to it
 * <li>unzip: unzips the entries of the specified zip file matching the filter to specified destination
 * <li>delete: deletes entries specified in filter; deleting all entries is refused
 * <li>read: read entry specified by entrypath in zip file to a variable
 * <li>readBinary: read entry specified by entrypath in zip file to a binary variable
 * </ul>
 */
public class ZipTag extends GenericTag implements BodyTag {

    // Action values
    public static final String LIST = "list";

    public static final String ZIP = "zip";

    public static final String UNZIP = "unzip";

    public static final String DELETE = "delete";

    public static final String READ = "read";

    public static final String READBINARY = "readBinary";

    /**
     * Encryption names are compared case-insensitively in setEncryptionEntryParameters, and any
     * other value is rejected there with InvalidEncryptionAlgorithm.
     */
    public static final String ENC_AES_256 = "aes-256";

    public static final String ENC_AES_128 = "aes-128";

    public static final String ENC_STANDARD = "standard";

    /**
     * Used by setEncryptionEntryParameters when an entry has a password but no algorithm was
     * given.
     */
    public static final String DEFAULT_ENC = ENC_AES_256;

    /** Action attribute */
    private String action = ZIP;

    /** File attribute */
    private String file;

    /** Name attribute */
    private String name;

    /** Source attribute */
    private String source;

    /** Destination attribute */
    private String destination;

    /** Filter attribute */
    private String filter;

    /** Recurse attribute */
    private boolean recurse = true;

    /** Prefix attribute */
    private String prefix;

    /** Entrypath attribute */
    private String entrypath;

    /** ShowDirectory attribute */
    private boolean showDirectory = false;

    /** Overwrite attribute */
    private boolean overwrite = false;

    /** Collection of ZipParam children */
    private List zipParams;

    /* Zip Parameters */
    private ZipParameters zipParameters = new ZipParameters();

    /** Basic Zip Filter */
    private ZipFilter zipFilter;

    /** Variable attribute */
    private String variable;

    /** Charset attribute */
    private String charset = RuntimeService.defaultFileCharset;

    /** Storepath attribute */
    private boolean storepath = true;

    /** Password attribute */
    private String password;

    /** Encryption Algorithm attribute */
    private String encryptionAlgorithm;

    /*
    * "action" attribute
    */
    public void setAction(String action) {
        // Trimmed here, and every comparison against the action constants uses equalsIgnoreCase; a
        // value matching none of them makes doStartTag buffer the body and doEndTag do nothing.
        this.action = action.trim();
    }

    public String getAction() {
        return action;
    }

    /*
    * "file" attribute
    */
    public void setFile(String file) {
        // A value that is empty after trimming fails at once with InvalidFileException; otherwise
        // the path is resolved through Utils.getFileFullPath with the current pageContext.
        file = file.trim();
        if (file.length() == 0) {
            throw new InvalidFileException(file);
        }
        // to handle file attribute with absolute path
        this.file = Utils.getFileFullPath(file, pageContext);
    }

    public String getFile() {
        return file;
    }

    /*
    * "name" attribute
    */
    public void setName(String name) {
        this.name = name.trim();
    }

    public String getName() {
        return name;
    }

    /*
    * "source" attribute
    */
    public void setSource(String source) {
        // Existence is checked as soon as the attribute is set, and the trimmed path is stored
        // unresolved, unlike file and destination, which go through Utils.getFileFullPath.
        source = source.trim();
        File fsource = VFSFileFactory.getFileObject(source);
        if (!fsource.exists()) {
            throw new InvalidSourceException(source);
        }

        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /*
    * "destination" attribute
    */
    public void setDestination(String destination) {
        // to handle destination attribute with absolute path
        this.destination = Utils.getFileFullPath(destination.trim(), pageContext);
    }

    public String getDestination() {
        return destination;
    }

    /*
    * "filter" attribute
    */
    public void setFilter(String filter) {
        // Kept as given; doStartTag passes it, with entrypath and recurse, to the ZipFilter that
        // is used when no ZipParam was added.
        this.filter = filter.trim();
    }

    public String getFilter() {
        return filter;
    }

    /*
    * "recurse" attribute
    */
    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public boolean isRecurse() {
        return recurse;
    }

    /*
    * "prefix" attribute
    */
    public void setPrefix(String prefix) {
        // Only trimmed here; getEntriesVsFileMap later turns backslashes into slashes, appends a
        // trailing slash and writes the result back into this field.
        this.prefix = prefix.trim();
    }

    public String getPrefix() {
        return prefix;
    }

    /*
    * "entrypath" attribute
    */
    public void setEntrypath(String entrypath) {
        // Used by read and readBinary as the entry name, with backslashes turned into slashes
        // there, and also passed to the ZipFilter built in doStartTag.
        this.entrypath = entrypath.trim();
    }

    public String getEntrypath() {
        return entrypath;
    }

    /*
    * "showDirectory" attribute
    */
    public void setShowDirectory(boolean showDirectory) {
        this.showDirectory = showDirectory;
    }

    public boolean isShowDirectory() {
        return showDirectory;
    }

    /*
    * "overwrite" attribute
    */
    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /*
    * "variable" attribute
    */
    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable.trim();
    }

    /*
    * "charset" attribute
    */
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        charset = charset.trim();

        // An empty value after trimming leaves the runtime's default file charset in place; a name
        // that Charset.forName rejects, for any reason, fails with InvalidCharsetException.
        if (charset.length() > 0) {
            try {
                Charset.forName(charset);
            } catch (Exception e) {
                throw new InvalidCharsetException(charset);
            }

            this.charset = charset;
        }
    }

    /*
    * "storepath" attribute
    */
    public boolean isStorepath() {
        return storepath;
    }

    public void setStorepath(boolean storepath) {
        this.storepath = storepath;
    }

    /*
    * "password" attribute
    */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Not trimmed. It is used as is for entries matched in list, unzip, delete and read, and
        // for entries gathered from the source attribute; an empty string turns encryption off in
        // getEntryParameters.
        this.password = password;
    }

    /*
    * "encryptionAlgorithm" attribute
    */
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        // Not validated here; an unknown name fails only when getEntryParameters encrypts an entry
        // with it.
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /*
    * Sets Zip Param
    */
    public void addZipParams(ZipParam zipParam) {
        // The list is created lazily, so null means no ZipParam was added, and the tag-level
        // source, filter and password are used instead (see getEntriesVsFileMap and
        // matchesFilter).
        if (zipParams == null) {
            zipParams = new ArrayList();
        }
        zipParams.add(zipParam);
    }

    public int doStartTag() throws JspException {
        // read and readBinary finish here and skip the body; every other action needs zipFilter to
        // exist before doEndTag runs.
        if (entryOperation()) {
            if (READ.equalsIgnoreCase(action)) {
                read();
            } else if (READBINARY.equalsIgnoreCase(action)) {
                readBinary();
            }
            return SKIP_BODY;
        } else {
            // The filter takes the attribute values as they are at this point; later changes to
            // filter, entrypath or recurse do not reach it.
            zipFilter = new ZipFilter(filter, entrypath, recurse);
            // Returning EVAL_BODY_BUFFERED lets the body run before doEndTag, so ZipParam objects
            // it adds through addZipParams are in place when the action is dispatched.
            return EVAL_BODY_BUFFERED;
        }

    }

    private boolean entryOperation() {
        return READ.equalsIgnoreCase(action) || READBINARY.equalsIgnoreCase(action);
    }

    public int doEndTag() throws JspException {

        if (LIST.equalsIgnoreCase(action)) {
            listZip();
        }
        //if overwrite is false then check if file already exists if not then do a create zip
        else if (ZIP.equalsIgnoreCase(action)) {
            File zipFile = VFSFileFactory.getFileObject(file);
            // Example: an existing archive with overwrite false goes to updateZip, which appends
            // to it; a missing archive, or overwrite true, goes to createZip, which deletes the
            // old file and rebuilds it.
            if (!zipFile.exists() || overwrite)
                createZip();
            else
                updateZip();
        } else if (UNZIP.equalsIgnoreCase(action)) {
            extract();
        } else if (DELETE.equalsIgnoreCase(action)) {
            deleteEntries();
        }

        // The page always continues; failures surface only as thrown exceptions.
        return EVAL_PAGE;
    }

    /**
     * Check if the file provided is a zipped file
     *
     * @return true if zipped file
     */
    private boolean isZipFile() {
        // Only local paths are probed, so a VFS path is always reported as a zip without being
        // opened. For a local path, only zip4j's ZipException from the ZipFile constructor marks
        // the file as not a zip; any other exception is ignored and the file is still treated as
        // one.
        boolean isSupported = true;
        if (!VFSFileFactory.checkIfVFile(file)) {
            try {
                ZipFile zip = new ZipFile(file);
            } catch (net.lingala.zip4j.exception.ZipException e) {
                isSupported = false;
            } catch (Exception e) {
                // ignore
            }
        }
        return isSupported;
    }

    private void listZip() {
        if (!isZipFile()) {
            throw new ZipUnsupportedFormatException(action, file);
        }

        ZipEntryTable zipEntryTable = new ZipEntryTable(false);

        try {
            ZipFile zipFile = createZipFileObject(file);
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

            for (FileHeader entry : fileHeaderList) {
                // Directory entries are listed only when showDirectory is true, and every kept
                // entry must still match the tag filter or the filter of some ZipParam.
                if (!entry.isDirectory() || isShowDirectory()) {
                    if (matchesFilter(entry) != null) {
                        zipEntryTable.addEntry(entry);
                    }
                }
            }
            // The table is stored as a page attribute under the name attribute.
            pageContext.setAttribute(name, zipEntryTable);
        } catch (Exception e) { // Catch checked exceptions. 
            // Every exception raised inside the try, runtime ones included, is rewrapped as a
            // ZipException tagged with the list action.
            throw new ZipException(e, LIST, file);
        }
    }

    private ZipFile createZipFileObject(String filePath) {
        File file = VFSFileFactory.getFileObject(filePath);

        return createZipFileObject(file);
    }

    /**
     * A VFS file is handed to zip4j wrapped around its underlying file object, while other files
     * are opened directly; a zip4j construction failure becomes a ZipException carrying the
     * current action.
     */
    private ZipFile createZipFileObject(File file) {
        try {
            if (file instanceof VFile) {
                return new ZipFile(new net.lingala.zip4j.io.VFile(((VFile) file).getFileObject()));
            } else {
                return new ZipFile(file);
            }
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, action, file.getPath());
        }
    }

    private void createZip() {
        ZipOutputStream zos = null;

        //If file already exists do a force delete
        File zipFile = VFSFileFactory.getFileObject(file);
        // The old archive is removed first, before any entry has been gathered, and the result of
        // delete is not checked.
        if (zipFile.exists()) {
            zipFile.delete();
        }

        File parent = zipFile.getParentFile();
        // The parent folder must already exist and is never created here; a missing parent fails
        // with InvalidFileException.
        if (parent != null && parent.exists()) {
            try {
                Map entriesVsFileMap = getEntriesVsFileMap();
                // An empty map, for example from a source folder whose filter accepts nothing,
                // fails before any output stream is opened.
                if (entriesVsFileMap.size() == 0) {
                    throw new EmptyZipFileException();
                }

                zos = new ZipOutputStream(VFSFileFactory.getOutputStream(file));
                writeEntriesToZip(entriesVsFileMap, zos);
                // finish completes the archive before the finally block closes the stream; a
                // failure while closing is ignored.
                zos.finish();

            } catch (IOException ioe) {
                throw new ZipException(ioe, ZIP, file);
            } catch (net.lingala.zip4j.exception.ZipException e) {
                throw new ZipException(e, ZIP, file);
            } finally {
                try {
                    if (zos != null) {
                        zos.close();
                    }
                } catch (IOException ioe) {
                    //Ignore Exception.
                }
            }
        } else {
            throw new InvalidFileException(file);
        }
    }

    private void updateZip() {
        if (!isZipFile()) {
            throw new ZipUnsupportedFormatException(action, file);
        }
        try {
            Map entriesVsFileMap = getEntriesVsFileMap();
            ZipFile sourceZipFile = createZipFileObject(file);
            // The existing archive goes through the ZipFile mode of writeEntriesToZip, so entries
            // are appended to it rather than rebuilding it.
            writeEntriesToZip(entriesVsFileMap, sourceZipFile);
        } catch (IOException ioe) {
            throw new ZipException(ioe, ZIP, file);
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, ZIP, file);
        }
    }

    /**
     * Opens the stream for a temporary content file. When a SecurityManager is installed, the open
     * runs inside doPrivileged, and the checked exception it raises is unwrapped and rethrown as
     * FileNotFoundException.
     */
    private OutputStream getTempOutputStream(final File tempFile) throws FileNotFoundException {
        if (System.getSecurityManager() == null) {
            return VFSFileFactory.getOutputStream(tempFile);
        } else {
            try {
                return (OutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return VFSFileFactory.getOutputStream(tempFile);
                    }
                });
            } catch (PrivilegedActionException e) {
                throw (FileNotFoundException) e.getException();
            }
        }
    }

    private void extract() {
        if (!isZipFile()) {
            throw new ZipUnsupportedFormatException(action, file);
        }

        /** Check if the destination provided is a valid directory
         * If it doesn't exist or is a file throw error
         */
        File destDir = VFSFileFactory.getFileObject(destination);
        // The destination must already exist as a directory; it is not created.
        if (!destDir.exists() || destDir.isFile()) {
            throw new InvalidDestinationException(destDir.getAbsolutePath());
        }
        try {
            ZipFile sourceZipFile = createZipFileObject(file);
            List<FileHeader> fileHeaderList = sourceZipFile.getFileHeaders();
            List<Exception> extractExceptions = new ArrayList();
            for (FileHeader entry : fileHeaderList) {
                // The matching ZipParam supplies the password for this entry, and entries that no
                // filter accepts are skipped.
                ZipParam zipParam = matchesFilter(entry);
                if (zipParam == null)
                    continue;

                String name = entry.getFileName();
                File dest = VFSFileFactory.getFileObject(destDir, name);

                // With storepath off, only the last name part is kept, so a/b.txt and c/b.txt both
                // target destDir/b.txt; the second is skipped unless overwrite is true.
                if (!storepath) {
                    dest = VFSFileFactory.getFileObject(destDir, dest.getName());
                }

                // Canonical paths must stay under destDir. With destDir /out, an entry named
                // ../x.txt resolves to /x.txt, and the whole unzip stops with
                // InvalidDestinationException.
                if (!isInsideDirectory(destDir, dest)) {
                    throw new InvalidDestinationException(dest.getPath());
                }

                // Existing targets are left alone unless overwrite is true; this also skips
                // directories that already exist.
                if (dest.exists() && !overwrite)
                    continue;

                // Directory entries only create folders; nothing is extracted for them.
                if (entry.isDirectory()) {
                    dest.mkdirs();
                    continue;
                }

                File parent = dest.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                //Set Password if provided along with the entry
                if (zipParam.getPassword() != null) {
                    entry.setPassword(zipParam.getPassword().toCharArray());
                }
                // destDir is swapped for the zip4j VFile wrapped around the same file object
                // before its path is passed to extractFile.
                if (destDir instanceof VFile) {
                    destDir = new net.lingala.zip4j.io.VFile(((VFile) destDir).getFileObject());
                }
                // extract file
                try {
                    if (storepath) {
                        sourceZipFile.extractFile(entry, destDir.getPath());
                    } else {
                        // extract directly into the destination under the entry's plain file name
                        sourceZipFile.extractFile(entry, destDir.getPath(), null, dest.getName());
                    }
                } catch (Exception e) {
                    // A failing entry does not stop the loop. Its exception is kept, the remaining
                    // entries are still tried, and all failures are reported together afterwards.
                    extractExceptions.add(e);
                }
            }
            if (extractExceptions.size() > 0) {
                throw new ZipExtractException(file, extractExceptions);
            }
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, UNZIP, file);
        } catch (IOException e) {
            throw new ZipException(e, UNZIP, file);
        }
    }

    /**
     * Compares canonical paths, so . and .. segments are resolved first. The separator is appended
     * before the prefix test: for base /out, the path /out2/x does not start with /out/ and is
     * rejected, while /out itself is accepted.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        if (path.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private void read() {
        byte[] bytes = readZipEntry();
        try {
            // The whole entry is decoded at once with the charset attribute, which defaults to the
            // runtime's default file charset.
            String content = new String(bytes, charset);
            pageContext.setAttribute(variable, content);
        } catch (UnsupportedEncodingException ue) {
            throw new ZipException(ue, action, file);
        }
    }

    private byte[] readZipEntry() {
        // VFS archives are read through readZipEntryFromVFile; local archives are opened directly
        // by path, and the entry is found with getFileHeader.
        if (VFSFileFactory.checkIfVFile(file)) {
            return readZipEntryFromVFile();
        }
        ZipFile zip = null;
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            zip = new ZipFile(file);
            // Zip entry names use forward slashes, so an entrypath such as dir\a.txt is looked up
            // as dir/a.txt.
            String pathStr = entrypath.replace('\\', '/');
            FileHeader entry = zip.getFileHeader(pathStr);

            if (entry == null) {
                throw new ZipEntryNotFoundException(entrypath);
            }

            // The password is applied to the header before the stream is opened; with a null
            // password the header is left as read.
            if (password != null) {
                entry.setPassword(password.toCharArray());
            }

            in = zip.getInputStream(entry);
            IOUtils.write(in, out);
            // zip4j checks the entry's CRC when its stream is closed: a wrong password that passed
            // the header check is found here.
            in.close();
            in = null;
        } catch (IOException e) {
            throw new ZipException(e, action, file);
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, action, file);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // just ignore
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                // just ignore
            }
        }
        return out.toByteArray();
    }

    /**
     * Scans every header for an exact, case-sensitive name match. The content of each matching
     * header is appended to out, and ZipEntryNotFoundException is thrown only when none matches.
     */
    private byte[] readZipEntryFromVFile() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ZipFile sourceZipFile = createZipFileObject(file);
            List<FileHeader> fileHeaderList = sourceZipFile.getFileHeaders();
            String pathStr = entrypath.replace('\\', '/');
            boolean found = false;
            for (FileHeader entry : fileHeaderList) {
                if (entry.getFileName().equals(pathStr)) {
                    found = true;
                    if (password != null) {
                        entry.setPassword(password.toCharArray());
                    }
                    InputStream in = sourceZipFile.getInputStream(entry);
                    IOUtils.write(in, out);
                    in.close();
                }
            }
            if (!found) {
                throw new ZipEntryNotFoundException(entrypath);
            }
        } catch (IOException e) {
            throw new ZipException(e, action, file);
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, action, file);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // just ignore
            }
        }
        return out.toByteArray();
    }

    private void readBinary() {
        byte[] content = readZipEntry();
        // The raw bytes are stored without any charset decoding.
        pageContext.setAttribute(variable, content);
    }

    private void deleteEntries() {
        /**
         * Check if the file provided is a Zipped file
         */
        if (!isZipFile()) {
            throw new ZipUnsupportedFormatException(action, file);
        }

        // deleting every entry of the zip is refused
        try {
            ZipFile sourceZipFile = createZipFileObject(file);
            List<FileHeader> fileHeaderList = sourceZipFile.getFileHeaders();
            // entryCount counts the entries that would remain. Matches are only collected in this
            // loop and are removed in a second loop, after the all-entries check has passed.
            int entryCount = 0;
            ArrayList<FileHeader> deleteFileHeaderList = new ArrayList<FileHeader>();
            for (FileHeader entry : fileHeaderList) {
                if (matchesFilter(entry) != null)
                    deleteFileHeaderList.add(entry);
                else
                    entryCount++;
            }
            // Example: in a three-entry archive where the filter matches all three, entryCount
            // stays 0 and nothing is removed; if it matches two, those two are removed one by one
            // by name.
            if (entryCount == 0) {
                throw new DeleteAllEntriesException();
            }
            for (FileHeader entry : deleteFileHeaderList) sourceZipFile.removeFile(entry.getFileName());

        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, DELETE, file);
        }
    }

    private void writeEntriesToZip(Map entriesVsFileMap, Object zos) throws IOException, net.lingala.zip4j.exception.ZipException {

        // The two lists stay index-aligned: entry i of fileList is added with entry i of
        // parametersList.
        ArrayList fileList = new ArrayList(entriesVsFileMap.size());
        ArrayList parametersList = new ArrayList(entriesVsFileMap.size());

        //Temp files holding content/contentBytes, deleted once added to the zip
        ArrayList filesToBeDeleted = new ArrayList();
        Iterator iter = entriesVsFileMap.keySet().iterator();

        while (iter.hasNext()) {
            String entryName = (String) iter.next();
            ZipParam entry = (ZipParam) entriesVsFileMap.get(entryName);
            File entryFile = entry.getFile();

            // Directories are added as entries of their own so that empty directories are kept
            if (entryFile != null) {
                if (entryFile.isDirectory()) {
                    ZipParameters zipParams = new ZipParameters();
                    // The trailing slash is dropped before the parent is searched for. For docs/a/
                    // the search runs on docs/a, finds the slash at index 4, and the folder goes
                    // under root folder docs; a top-level a/ has no parent and gets no root
                    // folder.
                    int lastSlashIndex = entryName.substring(0, entryName.length()-1).lastIndexOf("/");
                    if (lastSlashIndex != -1) {
                        String folderPathInZip = entryName.substring(0, lastSlashIndex);
                        zipParams.setRootFolderInZip(folderPathInZip);
                    }
                    writeEntryToZip(zos, entryFile, zipParams, fileList, parametersList);
                } else {
                    writeEntryToZip(zos, entryFile, getEntryParameters(entryName, entry), fileList, parametersList);
                }
            } else {
                //Content/ContentBytes are written to a temp file which is then added to the zip
                byte[] content = (byte[]) entry.getContentBytes();

                // Each content entry gets its own temp file, which is registered for deletion once
                // it has been passed to writeEntryToZip.
                File tempFile = getTempFile();
                OutputStream outputStream = getTempOutputStream(tempFile);
                outputStream.write(content);
                outputStream.close();

                // The entry is marked as an external stream and given entryName, so the archive
                // records that name instead of the temp file's generated one.
                ZipParameters zipParams = getEntryParameters(entryName, entry);
                zipParams.setSourceExternalStream(true);
                zipParams.setFileNameInZip(entryName);

                writeEntryToZip(zos, tempFile, zipParams, fileList, parametersList);
                filesToBeDeleted.add(tempFile);
            }
        }

        // For an existing archive the entries are only collected by writeEntryToZip and are added
        // here, each with its own parameters; for a new archive they were already streamed out.
        if (zos instanceof ZipFile) {
            for (int i = 0; i < fileList.size(); i++) ((ZipFile) zos).addFile((File) fileList.get(i), (ZipParameters) parametersList.get(i));
        }

        // Temp files are deleted only after the addFile loop above, because in ZipFile mode a file
        // is only recorded by writeEntryToZip and is read when addFile runs; the results of delete
        // are ignored.
        for (Object tempFile : filesToBeDeleted) {
            ((File) tempFile).delete();
        }
    }

    private void writeEntryToZip(Object zos, File entryFile, ZipParameters zipParams, ArrayList fileList, ArrayList parametersList) {
        try {
            InputStream inputStream = null;

            // Two modes: when the target is a ZipFile, file and parameters are appended to the
            // lists that are added after the last entry; when it is a ZipOutputStream, the entry is
            // written straight away.
            if (zos instanceof ZipFile) {
                fileList.add(entryFile);
                parametersList.add(zipParams);
            } else if (zos instanceof ZipOutputStream) {
                ((ZipOutputStream) zos).putNextEntry(entryFile, zipParams);

                // Directory entries get a header and no data. Files are copied through a 4096-byte
                // buffer until read returns -1, and the input stream is closed even if copying
                // fails.
                if (!entryFile.isDirectory()) {
                    try {
                        inputStream = VFSFileFactory.getInputStream(entryFile);
                        byte[] readBuff = new byte[4096];
                        int readLen = -1;
                        while ((readLen = inputStream.read(readBuff)) != -1) {
                            ((ZipOutputStream) zos).write(readBuff, 0, readLen);
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
                ((ZipOutputStream) zos).closeEntry();
            }
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e, ZIP, file);
        } catch (IOException e) {
            throw new ZipException(e, ZIP, file);
        }
    }

    private ZipParameters getEntryParameters(String entryName, ZipParam entry) {
        ZipParameters zipParams = new ZipParameters();
        File entryFile = entry.getFile();
        if (entryFile != null) {
            // Example: docs/a/b.txt splits at index 6 into root folder docs/a and file name b.txt;
            // a name without a slash, such as b.txt, becomes the file name alone.
            int lastSlashIndex = entryName.lastIndexOf("/");
            if (lastSlashIndex != -1) {
                String folderPathInZip = entryName.substring(0, lastSlashIndex);
                zipParams.setRootFolderInZip(folderPathInZip);
                // A name that ends in a slash keeps only the root folder and gets no file name.
                if (entryName.length() > lastSlashIndex + 1) {
                    zipParams.setFileNameInZip(entryName.substring(lastSlashIndex + 1));
                }
            } else {
                zipParams.setFileNameInZip(entryName);
            }
            // zip4j 1.3.3 takes the name in the zip from the file itself unless the source is an
            // external stream; an entry named otherwise than its file is written as one.
            if (!entryFile.isDirectory() && !entryFile.getName().equals(entryName.substring(lastSlashIndex + 1))) {
                zipParams.setSourceExternalStream(true);
                zipParams.setFileNameInZip(entryName);
            }
        }
        // Every entry uses the same fixed compression method and level values.
        zipParams.setCompressionMethod(8);
        zipParams.setCompressionLevel(5);
        String password = entry.getPassword();
        // A null or empty password leaves the entry unencrypted, and in that case the algorithm is
        // never checked.
        if (password != null && !(password.equals(""))) {
            zipParams.setPassword(entry.getPassword());
            zipParams.setEncryptFiles(true);
            String encryptionMethod = entry.getEncryptionAlgorithm();
            setEncryptionEntryParameters(zipParams, encryptionMethod);
        }

        return zipParams;
    }

    /**
     * A null algorithm falls back to aes-256, and matching ignores case. Standard sets method 0;
     * aes-128 and aes-256 set the same method value and differ only in the key strength value; any
     * other name throws InvalidEncryptionAlgorithm.
     */
    private void setEncryptionEntryParameters(ZipParameters zipParams, String encryptionMethod) {
        if (encryptionMethod == null) {
            encryptionMethod = DEFAULT_ENC;
        }
        if (encryptionMethod.equalsIgnoreCase(ENC_STANDARD)) {
            zipParams.setEncryptionMethod(0);
        } else if (encryptionMethod.equalsIgnoreCase(ENC_AES_128)) {
            zipParams.setEncryptionMethod(99);
            zipParams.setAesKeyStrength(1);
        } // by default it uses 256
        else if (encryptionMethod.equalsIgnoreCase(ENC_AES_256)) {
            zipParams.setEncryptionMethod(99);
            zipParams.setAesKeyStrength(3);
        } else {
            throw new InvalidEncryptionAlgorithm(encryptionMethod);
        }
    }

    /*
    * Finds the ZipParam objects matching <VAR>zipParams</VAR> and
    * <VAR>zipFilter</VAR> and puts them in a Map
    */
    private Map getEntriesVsFileMap() throws UnsupportedEncodingException {
        // Normalizes the tag prefix in its own field: a\b becomes a/b/, and a value that is
        // already normalized stays the same on a second call.
        if (prefix != null && prefix.length() > 0) {
            prefix = prefix.replace('\\', '/');
            if (prefix.charAt(prefix.length() - 1) != '/') {
                prefix += "/";
            }
        }

        // A HashMap keyed by entry name. A name produced twice keeps only the last ZipParam, and
        // entries are written in hash order, not in the order they were found.
        Map entriesFileMap = new HashMap();

        if (zipParams == null) {
            // Without ZipParam children, the source attribute is required, and its existence is
            // checked again here as well as in setSource.
            if (source == null) {
                throw new NoSourceSpecifiedException();
            }

            if (source.length() == 0 || !VFSFileFactory.getFileObject(source).exists()) {
                throw new InvalidSourceException(source);
            }

            populateEntriesFileMap(source, null, prefix, password, encryptionAlgorithm,
                    zipFilter, entriesFileMap);
        } else {
            for (int i = 0; i < zipParams.size(); i++) {
                ZipParam zipParam = (ZipParam) zipParams.get(i);

                // A content ZipParam becomes one entry named by its entrypath. It holds the
                // content bytes and the param's password and algorithm but no file, and the
                // missing file is what sends it down the temp-file path in writeEntriesToZip.
                if (zipParam.getContent() != null) {
                    ZipParam zipEntry = new ZipParam();
                    zipEntry.setContent(zipParam.getContentBytes());
                    zipEntry.setPassword(zipParam.getPassword());
                    zipEntry.setEncryptionAlgorithm(zipParam.getEncryptionAlgorithm());
                    entriesFileMap.put(zipParam.getEntrypath(), zipEntry);
                } else {
                    // Any other ZipParam is expanded from its own source, entrypath, prefix,
                    // password, algorithm and filter; the tag-level prefix is not used for it.
                    populateEntriesFileMap(zipParam.getSource(), zipParam.getEntrypath(),
                            zipParam.getPrefix(), zipParam.getPassword(), zipParam.getEncryptionAlgorithm(), zipParam.getZipFilter(), entriesFileMap);
                }
            }
        }
        return entriesFileMap;
    }

    /*
    * Populates a Map object with entries of zip (path, file objects)
    */
    private void populateEntriesFileMap(String file, String path, String prefix, String password,
                                        String encryptionAlgorithm, ZipFilter zipFilter, Map entriesFileMap) {
        File srcFile = VFSFileFactory.getFileObject(file);

        // A single file becomes one entry. A folder is walked by listFiles with itself as root, so
        // the folder's own name does not appear in entry names.
        if (srcFile.isFile()) {
            String entryName;
            if (storepath) {
                // With storepath, an explicit path wins, then prefix plus file name, then the bare
                // name; for /data/r.txt with prefix docs/ and no path, the entry is docs/r.txt.
                // Without storepath, even an explicit path is ignored.
                entryName = path != null ? path : prefix == null ? srcFile.getName() : (prefix + srcFile.getName());
            } else {
                entryName = srcFile.getName();
            }

            entryName = entryName.replace('\\', '/');
            ZipParam zipEntry = new ZipParam();
            zipEntry.setFile(srcFile);
            zipEntry.setPassword(password);
            zipEntry.setEncryptionAlgorithm(encryptionAlgorithm);
            entriesFileMap.put(entryName, zipEntry);
        } else {
            listFiles(srcFile, srcFile, prefix, password, encryptionAlgorithm, entriesFileMap, zipFilter);
        }
    }

    /*
    * Gets the path to use in zip file
    */
    private String getEntryName(File file, File rootFile, String prefix) {
        String filePath = file.getAbsolutePath();
        String root = rootFile.getAbsolutePath();
        // Example: root /data/src and file /data/src/a/b.txt leave /a/b.txt; the leading separator
        // is dropped, and prefix docs/ gives docs/a/b.txt.
        String entryName = filePath.substring(root.length());

        if (entryName.charAt(0) == File.separatorChar) {
            entryName = entryName.substring(1);
        }

        if (prefix != null) {
            entryName = prefix + entryName;
        }

        // Backslashes become slashes after the prefix is added, so paths with backslash separators
        // map to zip-style names.
        entryName = entryName.replace('\\', '/');

        return entryName;
    }

    /*
    * Finds entries in specified directory/file (recurse optional)
    */
    private void listFiles(File dir, File rootFile, String prefix, String password, String encryptionAlgorithm,
                           Map entriesFileMap, ZipFilter filter) {
        // Only children that the filter accepts are visited, so a folder is recursed into only
        // when the filter returns it.
        File[] files = dir.listFiles(filter);

        for (int i = 0; i < files.length; i++) {
            File child = files[i];
            ZipParam zipEntry = new ZipParam();
            zipEntry.setFile(child);
            // Only file entries carry the password and algorithm; folder entries get neither and
            // are written with fresh ZipParameters in writeEntriesToZip.
            if (child.isFile()) {
                // Explicitly set password / encryptionAlgorithm for each file entry.
                zipEntry.setPassword(password);
                zipEntry.setEncryptionAlgorithm(encryptionAlgorithm);
                if (storepath) {
                    entriesFileMap.put(getEntryName(child, rootFile, prefix), zipEntry);
                } else {
                    // Without storepath, files are keyed by bare name, so same-named files from
                    // different folders collapse into whichever is put last.
                    entriesFileMap.put(child.getName(), zipEntry);
                }
            } else {
                if (storepath) {
                    String entryName = getEntryName(child, rootFile, prefix);
                    // Folder keys end in a slash, which writeEntriesToZip strips as the last
                    // character when it looks for the parent folder.
                    if (!entryName.endsWith("/")) {
                        entryName = entryName + "/";
                    }

                    entriesFileMap.put(entryName, zipEntry);
                    listFiles(child, rootFile, prefix, password, encryptionAlgorithm, entriesFileMap, filter);
                } else {
                    // if storepath is false then don't preserve the structure folder.
                    if (child.isDirectory() && !storepath) {
                        // Folder keys here are the bare name with no trailing slash.
                        entriesFileMap.put(child.getName(), zipEntry);
                        listFiles(child, rootFile, prefix, password, encryptionAlgorithm, entriesFileMap, filter);
                    }
                }
            }
        }
    }

    /*
    * Gets a temporary file 
    */
    private File getTempFile() {
        // The name comes from Utils.getTempFile with the ~zip argument; writeEntriesToZip deletes
        // the file after use.
        return new File(Utils.getTempFile(pageContext, "~zip"));
    }

    /*
    * Check if filter matches any provided ZipParam 
    */
    private ZipParam matchesFilter(FileHeader zipEntry) {
        if (zipParams == null) {
            // Without ZipParam children, a match returns a fresh ZipParam carrying the tag
            // password and algorithm, which extract uses to decrypt.
            if (zipFilter.accept(zipEntry)) {
                ZipParam zipParam = new ZipParam();
                zipParam.setPassword(password);
                zipParam.setEncryptionAlgorithm(encryptionAlgorithm);
                return zipParam;
            }
        } else {
            // With children, the first ZipParam whose filter accepts the entry is returned, so the
            // order of addition decides which password applies when filters overlap.
            for (int i = 0; i < zipParams.size(); i++) {
                ZipParam zipParam = (ZipParam) zipParams.get(i);
                if (zipParam.getZipFilter().accept(zipEntry)) {
                    return zipParam;
                }
            }
        }
        return null;
    }

    public void release() {
        // Clears per-use state and restores the field defaults for action, recurse, showDirectory
        // and overwrite before the superclass release runs.
        action = ZIP; // ColdFusion default
        file = null;
        name = null;
        source = null;
        destination = null;
        filter = null;
        recurse = true; // ColdFusion default
        prefix = null;
        entrypath = null;
        showDirectory = false; // ColdFusion default
        overwrite = false; // ColdFusion default
        zipParams = null;
        zipParameters = null;
        zipFilter = null;
        variable = null;
        password = null;
        encryptionAlgorithm = null;
        super.release();
    }

    /**
     * Thrown by setFile for a blank name and by createZip when the archive's parent folder is
     * missing.
     */
    public static class InvalidFileException extends ApplicationException {

        private String file;

        public InvalidFileException(String file) {
            this.file = file;
            msg = "The zip file " + file + " is not valid: it is blank or its folder does not exist.";
        }

        public String getFile() {
            return file;
        }
    }

    /**
     * Thrown by setSource and getEntriesVsFileMap when the source is empty or does not exist.
     */
    public static class InvalidSourceException extends ApplicationException {

        private String source;

        public InvalidSourceException(String source) {
            this.source = source;
            msg = "The source " + source + " does not exist.";
        }

        public String getSource() {
            return source;
        }

    }

    /**
     * Used both for a destination that is missing or is a file and for an entry path that would
     * leave it; getDestination returns the path that failed.
     */
    public static class InvalidDestinationException extends ApplicationException {

        private String destination;

        public InvalidDestinationException(String destination) {
            this.destination = destination;
            msg = "The destination " + destination + " is not a folder, or an entry would land outside it.";
        }

        public String getDestination() {
            return destination;
        }
    }

    /**
     * Wraps any underlying failure with the action name and the archive path, and the message ends
     * with the cause's own message.
     */
    public static class ZipException extends ApplicationException {

        private String action;

        private String file;

        public ZipException(Exception e, String action, String file) {
            super(e);
            this.action = action;
            this.file = file;
            msg = "The action " + action + " on the zip file " + file + " failed: " + e.getMessage();
        }

        public String getAction() {
            return action;
        }

        public String getFile() {
            return file;
        }
    }

    /**
     * Carries every per-entry failure collected by extract.
     */
    public static class ZipExtractException extends ApplicationException {

        private String zipFile;
        private List<Exception> exceptions;

        public ZipExtractException(String zipFile, List<Exception> exceptions) {
            this.zipFile = zipFile;
            this.exceptions = exceptions;
            msg = "Some entries of the zip file " + zipFile + " could not be extracted.";
        }

        @Override
        public String getDetail() {
            // The detail is an HTML list with one item per failure that has a cause; failures
            // without a cause add nothing, so the list can be empty.
            StringBuilder detail = new StringBuilder();
            detail.append("<ul>");
            for (Exception exception : exceptions) {
                Throwable cause = exception.getCause();
                if (cause != null) {
                    detail.append("<li>").append(cause.getMessage()).append("</li>");
                }
            }
            detail.append("</ul>");

            return detail.toString();
        }

        public String getZipFile() {
            return zipFile;
        }
    }

    public static class NoSourceSpecifiedException extends ApplicationException {
        public NoSourceSpecifiedException() {
            msg = "No source is given for the zip file: give the source attribute or a cfzipparam.";
        }
    }

    public static class EmptyZipFileException extends ApplicationException {
        public EmptyZipFileException() {
            msg = "The zip file would have no entries.";
        }
    }

    /**
     * Thrown by deleteEntries when the filter would match every entry of the archive.
     */
    public static class DeleteAllEntriesException extends ApplicationException {

        public DeleteAllEntriesException() {
            msg = "Deleting every entry of a zip file is not allowed.";
        }
    }

    /**
     * Thrown by list, unzip, delete and the update path of zip when isZipFile rejects the archive.
     */
    public static class ZipUnsupportedFormatException extends ApplicationException {

        private String action;

        private String file;

        public ZipUnsupportedFormatException(String action, String file) {
            this.action = action;
            this.file = file;
            msg = "The file " + file + " is not a zip file (action " + action + ").";
        }

        public ZipUnsupportedFormatException(Exception e, String action, String file) {
            super(e);
            this.action = action;
            this.file = file;
        }

        public String getAction() {
            return action;
        }

        public String getFile() {
            return file;
        }

    }

    /**
     * Declared as an inner class, so an instance needs an enclosing ZipTag;
     * setEncryptionEntryParameters creates it from inside the tag.
     */
    public class InvalidEncryptionAlgorithm extends ExpressionException {
        public String algo = null;

        InvalidEncryptionAlgorithm(String algo) {
            this.algo = algo;
            msg = "The encryption algorithm " + algo + " is not one of standard, aes-128 and aes-256.";
        }
    }

    /**
     * Thrown by both read paths when no entry matches; it keeps entrypath as given, before
     * backslashes are converted.
     */
    public static class ZipEntryNotFoundException extends ApplicationException {

        private String path;

        public ZipEntryNotFoundException(String path) {
            this.path = path;
            msg = "The zip file has no entry " + path + ".";
        }

        public String getPath() {
            return path;
        }
    }

}
