/*
 * Adapts a Commons VFS FileObject to the java.io.File API, so code written against File can read,
 * write, list, rename and delete entries on any scheme the VFS managers support, such as ram or
 * s3. Each instance wraps one resolved FileObject and a completePath string built from its root
 * URI and path; getPath, getAbsolutePath, toString, compareTo and the permission checks all read
 * that string. Two shared static managers resolve paths: s3 paths go to one that caches no file
 * objects, and every other scheme goes to one that does. Methods that touch content or metadata
 * first call checkFilePermission, then delegate to the FileObject. Most of them rethrow
 * FileSystemException as FileTag.SingleFileOperationException tagged with the operation name and
 * path, while mkdir, delete, renameTo and setLastModified return false instead.
 */
package coldfusion.vfs;

import coldfusion.security.ESAPIUtils;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileTag;
import coldfusion.vfs.s3.S3FileObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.cache.DefaultFilesCache;
import org.apache.commons.vfs2.cache.NullFilesCache;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ram.RamFileSystem;

public class VFile extends File implements Serializable, Comparable<File> {
    
    /**
     * Shared by every instance for all non-s3 schemes, so resolved FileObjects and their cached
     * listings are reused across VFile objects.
     */
    protected static StandardFileSystemManager fsManager = new StandardFileSystemManager();  
    /**
     * Used only for the s3 scheme; its NullFilesCache keeps no resolved objects, so each
     * resolveFile gives a fresh view of the bucket rather than a cached listing.
     */
    protected static StandardFileSystemManager s3fsManager = new StandardFileSystemManager();  
    static{
        try {
            // set caching mechanism for file listing 
            fsManager.setFilesCache(new DefaultFilesCache());
            // init must run after setFilesCache and before any resolveFile call, which is why both
            // managers are set up here when the class loads.
            fsManager.init();
            
            //set caching mechanism for s3 file listing
            s3fsManager.setFilesCache(new NullFilesCache());
            s3fsManager.init();
            
        } catch (FileSystemException e) {
            // The exception escapes the static initializer, so the JVM wraps it in
            // ExceptionInInitializerError and the class cannot be used afterwards.
            throw new FileTag.SingleFileOperationException("create", e, "");
        }
    }
    
    /**
     * Asks the manager that would actually resolve this scheme, so s3 is answered by s3fsManager.
     * scheme must be non-null because getFileSystemManager calls equalsIgnoreCase on it.
     */
    public static boolean isSchemeSupported(String scheme) {
        return getFileSystemManager(scheme).hasProvider(scheme);
    }
    
    private FileObject fo = null;
    private String completePath;
    
    /**
     * The File superclass is built from "." and never used for paths; the path getters are
     * overridden to report completePath. Resolution goes through scheme-specific options, s3 slash
     * stripping, percent handling and then the scheme's manager.
     */
    public VFile(String pathname) throws FileSystemException {
        super(".");
        if (pathname == null) {
            throw new NullPointerException();
        }

        // check scheme and retrieve required options
        String scheme = UriParser.extractScheme(pathname);
        // Options are looked up before the path is altered, so they see the caller's original
        // string.
        FileSystemOptions fso = VFSFileSystemOptionFactory.getFileSystemOptions(scheme, pathname);

        // strip trailing slash for S3
        pathname = stripSlashAtTheEndForS3(scheme, pathname);

        // URL-encode every part that follows a '%' unless the path already contains an encoded '%'
        if(pathname.indexOf("%") != -1 && pathname.indexOf("%25") == -1) {
            // Example: "x%41y" splits into ["x", "41y"] and is rebuilt as "x" followed by
            // encodeForURL("%41y"). Each piece is re-prefixed with the '%' that split removed
            // before it is encoded.
            String[] split = pathname.split("%");
            pathname = split[0];
            for(int i = 1; i < split.length; i++) {
                pathname += ESAPIUtils.encodeForURL("%" + split[i], false);
            }
        }

        // Resolution happens once, here; later methods reuse fo and do not re-read pathname.
        fo = getFileSystemManager(scheme).resolveFile(pathname, fso);
        updateCompletePath();
    }
    
    /**
     * Wraps an already resolved object, such as a parent or a listed child, without any scheme,
     * option or encoding handling.
     */
    private VFile(FileObject fileObject) {
        super(".");
        if (fileObject == null) {
            throw new NullPointerException();
        }
        fo = fileObject;
        updateCompletePath();
    }

    private static StandardFileSystemManager getFileSystemManager(String scheme) {
        // The comparison ignores case, so "S3" and "s3" both route to the non-caching manager.
        if (scheme.equalsIgnoreCase("s3")) {
            return s3fsManager;
        } else {            
            return fsManager;
        }
    }

    private static String stripSlashAtTheEndForS3(String scheme, String path) {
        if (scheme.equalsIgnoreCase("s3")) {
            if(path.charAt(path.length()-1) == '/'){
                return path.substring(0, path.length()-1);
            }
        }
        return path;
    }
    
    public boolean canRead() {
        // Each check method passes completePath, the same string getPath returns, as the
        // permission target.
        checkFilePermission("read", completePath, fo.getFileSystem());
        try {
            return fo.isReadable();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("read", e, fo.getName().getPath());
        }
    }

    public boolean canWrite() {
        checkFilePermission("write", completePath, fo.getFileSystem());
        try {
            return fo.isWriteable();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("write", e, fo.getName().getPath());
        }
    }
    
    /**
     * The comparison is case-sensitive on complete paths and accepts any File, so a plain
     * java.io.File whose getPath is the same string compares as 0.
     */
    public int compareTo(File pathname) {
        if (pathname == null) {
            throw new NullPointerException();
        }
        return getPath().compareTo(pathname.getPath());
    }
    
    public boolean createNewFile() throws IOException {
        checkFilePermission("write", completePath, fo.getFileSystem());
        // exists also runs a read permission check. So creating a file needs read as well as write
        // permission, and an existing file returns false without being touched.
        if (!exists()) {
            fo.createFile();
            return true;
        }
        return false;
    }
    
    public boolean delete() {
        checkFilePermission("delete", completePath, fo.getFileSystem());
        try {
            // The boolean returned by FileObject.delete is not consulted; true means only that no
            // FileSystemException was thrown.
            fo.delete();
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }
    
    public void deleteOnExit() {
        checkFilePermission("delete", completePath, fo.getFileSystem());
    }
    
    /**
     * Only another VFile can be equal. A java.io.File with the same path still compares as 0
     * through compareTo but is not equal.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof VFile) {
            return compareTo((VFile) obj) == 0;
        }
        return false;
    }
    
    public boolean exists() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        try {
            return fo.exists();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("exists", e, fo.getName().getPath());
        }
    }
    
    /**
     * Every VFile is resolved to a full URI, so it is its own absolute and canonical form, and
     * isAbsolute is always true.
     */
    public File getAbsoluteFile() {
        return this;
    }
    
    public String getAbsolutePath() {
        return getCompletePath();
    }
    
    public File getCanonicalFile() throws IOException {
        return getAbsoluteFile();
    }
    
    public String getCanonicalPath() throws IOException {
        return getCompletePath();
    }
    
    public String getName() {
        return fo.getName().getBaseName();
    }
    
    public String getFriendlyName() {
        return fo.getName().getFriendlyURI();
    }
    
    /**
     * The parent is wrapped in a VFile only to build its completePath in the same
     * root-URI-plus-path form. It returns null when fo is a file system root.
     */
    public String getParent() {
        FileObject pfob;
        try {
            pfob = fo.getParent();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("getparent", e, fo.getName().getPath());
        }
        if (pfob == null) {
            return null;
        }
        return new VFile(pfob).getCompletePath();
    }
    
    public File getParentFile() {
        FileObject pfob;
        try {
            pfob = fo.getParent();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("getparent", e, fo.getName().getPath());
        }
        if (pfob == null) {
            return null;
        }
        return new VFile(pfob);
    }
    
    public String getPath() {
        return getCompletePath();
    }
    
    public int hashCode() {
        // Lowercasing lets paths that differ only in case share a hash. The contract with equals
        // still holds, because equal complete paths have equal paths.
        String path = fo.getName().getPath().toLowerCase();
        return path.hashCode() ^ 0x12d591;
    }
    
    public boolean isAbsolute() {
        return true;
    }
    
    public boolean isDirectory() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        
        try {
            // Checking existence first means a missing path reports false instead of throwing from
            // getType.
            if (!exists()) {
                return false;
            }
            return fo.getType().equals(FileType.FOLDER);
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("isDirectory", e, fo.getName().getPath());
        }
    }
    
    public boolean isFile() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        try {
            if (!exists()) {
                return false;
            }
            return fo.getType().equals(FileType.FILE);
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("isFile", e, fo.getName().getPath());
        }
    }
    
    public boolean isHidden() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        try {
            return fo.isHidden();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("isHidden", e, fo.getName().getPath());
        }
    }
    
    public long lastModified() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        try {
            return fo.getContent().getLastModifiedTime();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("lastModified", e, fo.getName().getPath());
        }
    }
    
    public long length() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        try {
            // Folders and missing paths give 0, as java.io.File.length does, and getSize is only
            // asked of an existing file.
            if (!isFile()) {
                return 0;
            }
            return fo.getContent().getSize();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("length", e, fo.getName().getPath());
        }
    }
    
    public String[] list() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        // S3 objects skip the isFile test and list through their own doListChildren, so even a
        // path that is not a folder is asked for children.
        if(fo instanceof S3FileObject){
            try {
                return ((S3FileObject)fo).doListChildren();
            } catch (Exception e) {
                throw new FileTag.SingleFileOperationException("list", e, fo.getName().getPath());
            }
        }
        // A regular file has no children, so null is returned, matching java.io.File.list.
        if (isFile()) {
            return null;
        }
        FileObject[] foChildren = null;
        try {
            foChildren = fo.getChildren();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("list", e, fo.getName().getPath());
        }
        if (foChildren == null) {
            return null;
        }
        String[] strChildren = new String[foChildren.length];
        for (int i = 0; i < foChildren.length; i++) {
            // Only base names are returned, not full paths, as java.io.File.list does.
            strChildren[i] = foChildren[i].getName().getBaseName();
        }
        return strChildren;
    }
    
    public String[] list(FilenameFilter filter) {
        checkFilePermission("read", completePath, fo.getFileSystem());
        // adapt the FilenameFilter to a FileSelector
        FileSelector selector = getSelector(filter);
        
        FileObject fobs[]=null;
        try {
            // findFiles can offer this folder itself to the selector as well as its children. The
            // compareTo test below removes it, so only children remain.
            fobs = fo.findFiles(selector);
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("list", e, fo.getName().getPath());
        }
        ArrayList<String> filesList=new ArrayList<String>();
        for(int i=0;i<fobs.length;i++){
            VFile vFile = new VFile(fobs[i]);
            // Comparison is by completePath, so only the listed folder itself is dropped.
            if(compareTo(vFile)!=0){
                filesList.add(fobs[i].getName().getBaseName());
            }
        }     
        return filesList.toArray(new String[0]);
    }
    
    public File[] listFiles() {
        checkFilePermission("read", completePath, fo.getFileSystem());
        
        //list() returns null for file objects that are not directory
        //but for S3 we don't support directories so in such case we want to allow
        //listFiles implementation to check if the file exists at the given path or not
        if(!(fo instanceof S3FileObject) && isFile()){
            return null;
        }
        
        FileObject[] foChildren = null;
        try {
            foChildren = fo.getChildren();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("listFiles", e, fo.getName().getPath());
        }
        if (foChildren == null) {
            return null;
        }
        File[] fileChildren = new File[foChildren.length];
        for (int i = 0; i < foChildren.length; i++) {
            // Each child gets its own VFile that wraps the child FileObject directly, with no
            // re-resolution.
            fileChildren[i] = new VFile(foChildren[i]);
        }
        return  fileChildren;
    }
    
    public File[] listFiles(FileFilter filter) {
        checkFilePermission("read", completePath, fo.getFileSystem());
        // adapt the FileFilter to a FileSelector
        FileSelector selector = new FileSelector(){

            // The filter receives a VFile for each candidate, so it can call any overridden File
            // method on it.
            public boolean includeFile(FileSelectInfo fileSelectInfo) throws Exception {
                // filter is the method parameter captured by this anonymous class; it is evaluated
                // once per candidate found by findFiles.
                return filter.accept(new VFile(fileSelectInfo.getFile()));
            }

            public boolean traverseDescendents(FileSelectInfo fileSelectInfo)
                    throws Exception {
                // only descend into this directory itself
               return fileSelectInfo.getFile().equals(fo);
            }
        };
        
        FileObject fobs[]=null;
        try {
            fobs = fo.findFiles(selector);
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("listFiles", e, fo.getName().getPath());
        }
        ArrayList<File> filesList=new ArrayList<File>();
        for(int i=0;i<fobs.length;i++){
            VFile file = new VFile(fobs[i]);
            // findFiles may include this folder among its results; it is skipped so the result
            // holds children only.
            if(file.compareTo(this)!=0){
                filesList.add(file);
            }
        }     
        return filesList.toArray(new File[0]);
    }
    
    public File[] listFiles(FilenameFilter filter) {
        checkFilePermission("read", completePath, fo.getFileSystem());
        // adapt the FilenameFilter to a FileSelector
        FileSelector selector = getSelector(filter); 
        
        FileObject fobs[]=null;
        try {
            fobs = fo.findFiles(selector);
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("listFiles", e, fo.getName().getPath());
        }
        ArrayList<File> filesList=new ArrayList<File>();
        for(int i=0;i<fobs.length;i++){
            VFile file = new VFile(fobs[i]);
            // As in the FileFilter variant, the listed folder itself is removed from the findFiles
            // results.
            if(file.compareTo(this)!=0){
                filesList.add(file);
            }
        }     
        return filesList.toArray(new File[0]);
    }
    
    public boolean mkdir() {
        checkFilePermission("write", completePath, fo.getFileSystem());
        try {
            // VFS createFolder also creates missing ancestor folders and does nothing if the
            // folder already exists, so both cases return true.
            fo.createFolder();
        } catch (FileSystemException e) {
            return false;
        }
        return true;
    }
    
    public boolean mkdirs() {
        // Delegating is enough because createFolder already builds the missing ancestors.
        return mkdir();
    }
    
    public boolean renameTo(File dest) {
        if (dest == null) {
            throw new NullPointerException();
        }
        checkFilePermission("write", completePath, fo.getFileSystem());
        // Both checks use this file's file system, so whether the destination path is checked
        // depends on the source being a ram file system.
        checkFilePermission("write", dest.getAbsolutePath(), fo.getFileSystem());

        try {
            FileObject destfo;
            // Only VFile destinations are supported; any other File type makes the method return
            // false.
            if (dest instanceof VFile) {
                String absolutePath = dest.getAbsolutePath();
                String scheme = UriParser.extractScheme(absolutePath);
                FileSystemOptions fso = VFSFileSystemOptionFactory.getFileSystemOptions(scheme, absolutePath);
                // The destination is resolved again from its absolute path with its own scheme
                // options and manager, instead of reusing the destination's FileObject.
                destfo = getFileSystemManager(scheme).resolveFile(absolutePath, fso);

                // The move is attempted only when VFS reports that this object can be renamed to
                // destfo; otherwise the method returns false and nothing changes.
                if (fo.canRenameTo(destfo)) {
                    if (isFile()) {
                        // if it is a file, the simple case
                        if (destfo.exists() && dest.isFile())
                            // existing file being overwritten, remove it
                            destfo.delete();
                        // check if the parent of destination exists to do the rename
                        if (destfo.getParent() != null && !destfo.getParent().exists()) {
                            // if the destination directory doesn't exist, we can not do the rename
                            // so create all the folder if they do not exist
                            destfo.getParent().createFolder();
                        }
                        // The parent folder must exist before this call, which is why it is
                        // created above when it is missing.
                        fo.moveTo(destfo);
                    } else {
                        // for a directory, move each child into the destination and then delete this directory
                        File[] listoffiles = listFiles();
                        // The destination folder is created before the children are moved into it.
                        if (dest.exists() == false)
                            dest.mkdir();
                        if (listoffiles != null) {
                            File tmpfile;
                            for (int i = 0; i < listoffiles.length; i++) {
                                tmpfile = listoffiles[i];
                                // Each child is renamed into the destination under its own name,
                                // so subfolders are moved through the same directory branch of
                                // renameTo.
                                tmpfile.renameTo(VFSFileFactory.getFileObject(dest,tmpfile.getName()));
                            }
                        }
                        // This runs after every child has been moved, so the directory is deleted
                        // last.
                        delete();
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (FileSystemException e) {
            return false;
        }
        updateCompletePath();
        return true;
    }
    
    public boolean setLastModified(long time) {
        checkFilePermission("write", completePath, fo.getFileSystem());
        try {
            // Returns false, rather than throwing, when the provider rejects the timestamp.
            fo.getContent().setLastModifiedTime(time);
        } catch (FileSystemException e) {
            return false;
        }
        return true;
    }
    
    public boolean setReadOnly() {
        // A write permission check still runs, so callers without permission get a
        // SecurityException even though nothing is changed.
        checkFilePermission("write", completePath, fo.getFileSystem());
        // the file is not actually made read-only
        return true;
    }
    
    public String toString() {
        return getPath();
    }
    
    public URI toURI() {
        URI uri;
        try {
            // The URI comes from the VFS name, so it keeps the scheme and encoding that the VFS
            // name holds.
            uri = new URI(fo.getName().getURI());
        } catch (URISyntaxException e) {
            throw new FileTag.SingleFileOperationException("toURI", e, fo.getName().getPath());
        }
        return uri;
    }
    
    public URL toURL() throws MalformedURLException {
        URL url;
        try {
            url = fo.getURL();
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("toURL", e, fo.getName().getPath());
        }
        return url;
    }
    
    //customized methods for performance
    public InputStream getInputStream() throws FileSystemException {
        checkFilePermission("read", completePath, fo.getFileSystem());
        // The stream comes straight from the VFS content; closing it is the caller's job.
        return fo.getContent().getInputStream();
    }
    
    public OutputStream getOutputStream() throws FileSystemException {
        checkFilePermission("write", completePath, fo.getFileSystem());
        // The VFS output stream is wrapped in VFileOutputStream before it is returned.
        return new VFileOutputStream(fo.getContent().getOutputStream());
    }
    
    public OutputStream getOutputStream(boolean append) throws FileSystemException {
        checkFilePermission("write", completePath, fo.getFileSystem());
        // With append true, writes are added after the existing content; with false, the content
        // is replaced.
        return new VFileOutputStream(fo.getContent().getOutputStream(append));
    }

    public FileObject getFileObject() {
        return fo;
    }
    
    private FileSelector getSelector(final FilenameFilter filter){
        FileSelector selector = new FileSelector() {
            public boolean includeFile(FileSelectInfo fileSelectInfo)
            throws Exception {
                // The filter receives the candidate's parent folder and its base name, mirroring
                // the (dir, name) arguments of java.io.FilenameFilter.
                FileObject parent = fileSelectInfo.getFile().getParent();
                // A root has no parent and can only be the listed folder itself, so it is skipped.
                if (parent == null) {
                    return false;
                }
                return filter.accept(new VFile(parent), fileSelectInfo.getFile().getName()
                        .getBaseName());
            }

            public boolean traverseDescendents(
                    FileSelectInfo fileSelectInfo) throws Exception {
                // only descend into this directory itself
                return fileSelectInfo.getFile().equals(fo);
            }
        };
        return selector;
    }
    
    private String getCompletePath() {
        return completePath;        
    }
    
    private void updateCompletePath() {
        completePath = fo.getName().getRootURI().concat(fo.getName().getPath().substring(1));
    }
    
   /**
    * Checks the permission for the given actions on the file when sandbox and JVM security are enabled.
    *
    * @param actions = list of actions to be performed.
    * @param file = the name of the file.
    * @throws SecurityException If the permission is not granted
    */
   private static void checkFilePermission(String actions, String file, FileSystem fs) {
       // All four conditions must hold, so when either security flag is off, or the file system is
       // not a ram one, the method returns without checking.
       if ((file != null) && ServiceFactory.getSecurityService().isSandboxSecurityEnabled() && ServiceFactory.getSecurityService().isJvmSecurityEnabled()
                  && needsPermissionCheck(fs)) {
           // Throws AccessControlException, a SecurityException, when the current access control
           // context lacks a VFilePermission for this path and these actions.
           AccessController.checkPermission(new VFilePermission(file, actions));
       }
   }

   /**
    * @param fs
    * @return if the target file system needs permission check
    */
   private static boolean needsPermissionCheck(FileSystem fs) {
       // VFS treats "ram" protocol files as "representative" of Memory, which are behaviorally different from File
       // treat such as what CF historically uses "memory"
       return (fs instanceof RamFileSystem);
   }

}
