package coldfusion.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.runtime.ApplicationSettings;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.junit.Test;

/** An application's in-memory file system: its own, and no bigger than its settings allow. */
public class InMemoryLimitTest {

    @Test
    public void applicationFileSystemIsSeparateAndLimited() throws Exception {
        // The server allows 4 MB per application; this one asks for 1.
        ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { RuntimeService.class },
                (proxy, method, args) -> method.getName().equals("getInMemoryFileSystemAppLimit") ? Integer.valueOf(4) : null));
        Map imfs = new HashMap();
        imfs.put(ApplicationSettings.INMEMORY_FILESYSTEM_ENABLED, "true");
        imfs.put(ApplicationSettings.INMEMORY_FILESYSTEM_SIZE, "1");
        Map settings = new HashMap();
        settings.put(ApplicationSettings.INMEMORY_FILESYSTEM, imfs);
        FileSystemOptions app = VFSFileSystemOptionFactory.ramOptions("app1", new ApplicationSettings(settings));
        // These are the server-wide options. The same ram path resolved with them must not see the
        // application's file.
        FileSystemOptions server = VFSFileSystemOptionFactory.ramOptions(VFSFileSystemOptionFactory.SERVER, null);

        FileObject small = VFile.fsManager.resolveFile("ram:///lim/small.bin", app);
        write(small, 1000);
        assertTrue(small.exists());
        assertFalse(VFile.fsManager.resolveFile("ram:///lim/small.bin", server).exists());
        try {
            // 2 * 1024 * 1024 = 2,097,152 bytes is past the application's 1 MB but within the
            // server's 4 MB.
            write(VFile.fsManager.resolveFile("ram:///lim/big.bin", app), 2 * 1024 * 1024);
            fail();
        } catch (IOException e) {
            // past the application's 1 MB
        }
        Map global = VFSUtils.getGlobalVFSMetaData();
        assertTrue(Long.parseLong((String) global.get("Used")) >= 1000);
        assertEquals(Boolean.TRUE, global.get("Enabled"));
        ServiceFactory.setRuntimeService(null);
    }

    /**
     * The stream is closed even when the write fails, as it does for the oversized file.
     */
    private static void write(FileObject file, int size) throws IOException {
        OutputStream out = file.getContent().getOutputStream();
        try {
            out.write(new byte[size]);
        } finally {
            out.close();
        }
    }
}
