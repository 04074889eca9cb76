package coldfusion.server;

/**
 * Facts about the machine and the way the server runs.
 */
public class SystemInfo {

    public static boolean isWindows() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLinux() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isMac() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isStandalone() {
        throw new UnsupportedOperationException("not written yet");
    }
}
