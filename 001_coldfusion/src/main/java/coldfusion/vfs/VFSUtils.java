package coldfusion.vfs;

import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.Struct;
import coldfusion.tagext.io.FileTag;
import coldfusion.util.Utils;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.provider.ram.RamFileSystemConfigBuilder;

/**
 * Size and use of the in-memory file system.
 *
 * The metadata is a struct of Enabled (boolean) and Limit, Used, Free (bytes, as strings).
 */
public class VFSUtils {

    /** The in-memory file system's limits and use for the current application. */
    public static Map getVFSMetaData() {
        String app = VFSFileSystemOptionFactory.currentApplication();
        ApplicationSettings settings = app == null ? null : VFSFileSystemOptionFactory.settingsOf(app);
        // When disabled, the result is Enabled false with a zero limit, used and free, and no file
        // system is resolved.
        if (settings != null && !settings.isInMemoryEnabled()) {
            return metaData(false, 0, 0);
        }
        // This also creates the options when there are none yet, and moves the files when the
        // application's limit has changed.
        FileSystemOptions fso = VFSFileSystemOptionFactory.ramOptions(
                settings == null ? VFSFileSystemOptionFactory.SERVER : app, settings);
        return metaData(true, RamFileSystemConfigBuilder.getInstance().getLongMaxSize(fso), used(fso));
    }

    /** The same over all applications. */
    public static Map getGlobalVFSMetaData() {
        // Adds up the use of every in-memory file system given out and sets it against the heap
        // size, not against the sum of the per-application limits. Enabled is always true here.
        long used = 0;
        for (Iterator it = VFSFileSystemOptionFactory.ramOptions.values().iterator(); it.hasNext();) {
            used += used((FileSystemOptions) it.next());
        }
        return metaData(true, Utils.getMaxHeapSize() * VFSFileSystemOptionFactory.MB, used);
    }

    private static Map metaData(boolean enabled, long limit, long used) {
        Struct meta = new Struct();
        meta.put("Enabled", Boolean.valueOf(enabled));
        meta.put("Limit", String.valueOf(limit));
        meta.put("Used", String.valueOf(used));
        // Free never goes below 0. Files moved past a lowered limit can make used exceed the
        // limit: a limit of 10 MB with 12 MB used gives Free 0.
        meta.put("Free", String.valueOf(Math.max(0, limit - used)));
        return meta;
    }

    /** The bytes held by the files of the in-memory file system these options choose. */
    private static long used(FileSystemOptions fso) {
        try {
            FileObject root = VFile.fsManager.resolveFile("ram:///", fso);
            // Only files are counted, since folders hold no content size.
            FileObject[] files = root.findFiles(Selectors.SELECT_FILES);
            long used = 0;
            for (int i = 0; files != null && i < files.length; i++) {
                used += files[i].getContent().getSize();
            }
            return used;
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("size", e, "ram:///");
        }
    }
}
