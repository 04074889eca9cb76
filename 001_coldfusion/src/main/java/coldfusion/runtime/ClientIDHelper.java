package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Hands out client ids (CFID), one after the other, and saves the next one in the server root's
 * lib/client.properties, so that ids are not handed out again after a restart.
 */
public class ClientIDHelper {

    /**
     * -1 until the first call loads the saved state.
     */
    private int nextId = -1;

    /** The next client id. */
    public synchronized int GetClientId() {
        if (nextId < 0) {
            // Numbering starts at 1 when no file or server root exists, or the file has no nextid.
            nextId = 1;
            File file = file();
            if (file != null && file.isFile()) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    p.load(in);
                    nextId = Integer.parseInt(p.getProperty("nextid", "1"));
                } catch (IOException e) {
                    throw new NeoException(e);
                }
            }
        }
        // The id is returned before the increment, so nextId is always the next id to hand out,
        // and that is what save writes.
        return nextId++;
    }

    public synchronized void save() {
        File file = file();
        // Before any id is handed out nothing is written, so an existing file keeps its value.
        if (nextId < 0 || file == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("nextid", String.valueOf(nextId));
        // FileOutputStream replaces the file's contents. Both methods lock the same instance, so a
        // save never interleaves with a load or an increment.
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "the next client id");
        } catch (IOException e) {
            throw new NeoException(e);
        }
    }

    /** The file of the saved state; null when no server root is known. */
    private static File file() {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        return runtime == null || runtime.getLibDir() == null ? null : new File(runtime.getLibDir(), "client.properties");
    }
}
