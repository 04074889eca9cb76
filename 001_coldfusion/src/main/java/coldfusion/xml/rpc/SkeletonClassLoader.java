package coldfusion.xml.rpc;

/**
 * Names of the skeleton classes generated for components.
 */
public class SkeletonClassLoader {

    public static String getSafeJavaName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
