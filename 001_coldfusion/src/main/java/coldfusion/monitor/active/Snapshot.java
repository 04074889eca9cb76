package coldfusion.monitor.active;

/**
 * A snapshot of the server state that the monitor takes.
 */
public class Snapshot {

    public static void createSnapshotDir() {
        throw new UnsupportedOperationException("not written yet");
    }
}
