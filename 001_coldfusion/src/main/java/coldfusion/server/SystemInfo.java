package coldfusion.server;

/**
 * Facts about the machine and the way the server runs.
 */
public class SystemInfo {

    /**
     * Read once at class load. Without the property, every isX method gives false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isMac() {
        // Also true for "Mac OS X", because the name is lower-cased.
        return OS_NAME.startsWith("mac");
    }

    /**
     * True when the server runs in its own built-in servlet container, as its start does; a
     * deployment into another container says so with the system property coldfusion.standalone=false.
     */
    public static boolean isStandalone() {
        // Any value other than "true", in any case, gives false.
        return Boolean.parseBoolean(System.getProperty("coldfusion.standalone", "true"));
    }
}
