package coldfusion.monitor.active;

import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * A snapshot of the server state that the monitor takes: the heartbeat figures, the active
 * requests and a dump of every thread. Taking one writes it to a file in logs/snapshots of the
 * server root.
 */
public class Snapshot {

    /**
     * Field initialisers run before the constructor body, so the header and the file name show the
     * same moment.
     */
    private final Date takenAt = new Date();
    private final String text;
    private File file;

    public Snapshot() {
        StringBuilder b = new StringBuilder();
        b.append("Snapshot taken at ").append(takenAt).append("\n\n");
        MonitoringServiceImpl service = RequestMonitorData.getMonitoringService();
        if (service != null) {
            append(b, "Heartbeat", service.getHeartBeat());
            b.append("Active requests:\n");
            for (Iterator it = service.getAllActiveRequests().iterator(); it.hasNext(); ) {
                b.append("  ").append(it.next()).append('\n');
            }
            b.append('\n');
        }
        b.append("Threads:\n");
        // Locked monitors and synchronizers are left out of the dump.
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
        for (int i = 0; i < threads.length; i++) {
            b.append(threads[i]);
        }
        text = b.toString();
        File dir = getSnapshotDir();
        if (dir != null) {
            // The result of mkdirs is not checked. A directory that cannot be made shows up as the
            // IOException from the write.
            dir.mkdirs();
            // The milliseconds in the name keep two snapshots from the same second apart. Two in
            // the same millisecond write one file, and the later replaces the earlier.
            file = new File(dir, "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(takenAt) + ".log");
            try {
                Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The failure is rethrown unchecked, so new Snapshot() fails for its caller. That
                // includes an alert check that takes a snapshot.
                throw new RuntimeException(e);
            }
        }
    }

    private static void append(StringBuilder b, String title, Map map) {
        b.append(title).append(":\n");
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            b.append("  ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        b.append('\n');
    }

    /** logs/snapshots of the server root; null while the server root is not known. */
    private static File getSnapshotDir() {
        // The runtime service is null before the server knows its root. The snapshot is then kept
        // only in memory.
        if (ServiceFactory.getRuntimeService() == null) {
            return null;
        }
        return new File(new File(ServiceFactory.getRuntimeService().getRootDir(), "logs"), "snapshots");
    }

    public static void createSnapshotDir() {
        File dir = getSnapshotDir();
        if (dir != null) {
            dir.mkdirs();
        }
    }

    public Date getTakenAt() {
        return takenAt;
    }

    public String getText() {
        return text;
    }

    /** The file the snapshot was written to, or null when the server root is not known. */
    public File getFile() {
        return file;
    }
}
