package coldfusion.vfs;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.tagext.io.FileTag;
import coldfusion.util.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.provider.ram.RamFileSystem;
import org.apache.commons.vfs2.provider.ram.RamFileSystemConfigBuilder;

/**
 * The file-system options a scheme needs (credentials and settings of remote stores).
 *
 * For "ram" the options choose the in-memory file system: each application whose settings
 * enable it gets its own, limited to the size those settings give (in MB); a request outside any
 * application uses the server's one, limited to the JVM's maximum heap. The options carry the
 * application name, so that VFS keeps one file system per application.
 */
public class VFSFileSystemOptionFactory {

    /**
     * Sizes in the settings and the heap size are counted in MB; this scales them to bytes.
     */
    static final long MB = 1024L * 1024L;

    /** The server-wide in-memory file system's key in {@link #ramOptions}. */
    static final String SERVER = "";

    /** The options of every in-memory file system given out, by application name. */
    static final Map<String, FileSystemOptions> ramOptions = new ConcurrentHashMap<String, FileSystemOptions>();

    /**
     * Gives null for every scheme but "ram", in any case. A request with no application, or whose
     * application has no running scope, gets the server's file system.
     */
    public static FileSystemOptions getFileSystemOptions(String scheme, String path) {
        if (scheme == null || !scheme.equalsIgnoreCase("ram")) {
            // The other schemes the manager serves need no options here.
            return null;
        }
        String app = currentApplication();
        ApplicationSettings settings = app == null ? null : settingsOf(app);
        if (settings != null && !settings.isInMemoryEnabled()) {
            throw new FileTag.SingleFileOperationException("resolve",
                    new FileSystemException("The in-memory file system is disabled for the application " + app + "."), path);
        }
        return ramOptions(settings == null ? SERVER : app, settings);
    }

    /** The name of the current request's application, or null outside any. */
    static String currentApplication() {
        FusionContext fc = FusionContext.getCurrent();
        return fc == null ? null : fc.getApplicationName();
    }

    /** The running application's settings, or null when it is not running. */
    static ApplicationSettings settingsOf(String app) {
        ApplicationScope scope = ApplicationScopeTracker.getApplicationScope(app);
        return scope == null ? null : scope.getApplicationSettings();
    }

    /** The options of the in-memory file system of app (SERVER for the server's), limit in bytes. */
    static synchronized FileSystemOptions ramOptions(String app, ApplicationSettings settings) {
        // An in-memory size of 20 gives 20 * 1048576 = 20971520 bytes.
        long limit = (settings == null ? Utils.getMaxHeapSize() : settings.getInMemorySize()) * MB;
        FileSystemOptions old = ramOptions.get(app);
        FileSystemOptions fso = old;
        if (fso == null || RamFileSystemConfigBuilder.getInstance().getLongMaxSize(fso) != limit) {
            fso = new FileSystemOptions();
            RamFileSystemConfigBuilder.getInstance().setMaxSize(fso, limit);
            ApplicationConfigBuilder.INSTANCE.setApplication(fso, app);
            // Files move before the new options are stored, so if the move throws, the map still
            // holds the old options and their file system stays in use.
            if (old != null) {
                moveFiles(old, fso);
            }
            ramOptions.put(app, fso);
        }
        return fso;
    }

    /**
     * Moves the files of the in-memory file system of old to that of fso and closes the old one:
     * VFS finds a file system by its options, so options never change, and a new limit is new
     * options. The files all come along, even past a lowered limit, which then holds back new
     * writes only.
     */
    private static void moveFiles(FileSystemOptions old, FileSystemOptions fso) {
        try {
            FileObject from = VFile.fsManager.resolveFile("ram:///", old);
            // The files are copied first and the old file system is closed afterwards; the other
            // way round, the files would be gone before the copy.
            VFile.fsManager.resolveFile("ram:///", fso).copyFrom(from, Selectors.SELECT_ALL);
            VFile.fsManager.closeFileSystem(from.getFileSystem());
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("resolve", e, "ram:///");
        }
    }

    /** Sets the application an in-memory file system belongs to. */
    private static final class ApplicationConfigBuilder extends FileSystemConfigBuilder {
        static final ApplicationConfigBuilder INSTANCE = new ApplicationConfigBuilder();

        void setApplication(FileSystemOptions fso, String app) {
            setParam(fso, "application", app);
        }

        /**
         * Ties the "application" parameter to the options of RamFileSystem.
         */
        protected Class<? extends FileSystem> getConfigClass() {
            return RamFileSystem.class;
        }
    }
}
