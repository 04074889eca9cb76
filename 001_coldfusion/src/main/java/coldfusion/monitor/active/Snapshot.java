package coldfusion.monitor.active;

public class Snapshot {

    public Snapshot() {
    }

    public static void createSnapshotDir() {
        throw new UnsupportedOperationException("not written yet");
    }
}
