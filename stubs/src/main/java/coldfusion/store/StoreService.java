// Stand-in for the cloud-store bridge (coldfusion.store), which can't be had here: access
// control lists and metadata of s3:// objects. No cloud store is reachable from this server, so
// each call refuses with a clear error naming the object.
package coldfusion.store;

import java.util.Map;

public class StoreService {
    public static void setAccessControlList(String url, Object acl) {
        throw unavailable(url);
    }

    public static Object getAccessControlList(String url) {
        throw unavailable(url);
    }

    public static void addAccessControlList(String url, Object acl) {
        throw unavailable(url);
    }

    public static void setMetadata(String url, Map metaData) {
        throw unavailable(url);
    }

    public static Map getMetadata(String url) {
        throw unavailable(url);
    }

    private static RuntimeException unavailable(String url) {
        if (url == null || !url.regionMatches(true, 0, "s3://", 0, 5)) {
            return new IllegalArgumentException("The path " + url + " is not an s3:// object of the cloud store.");
        }
        return new UnsupportedOperationException("The cloud store is not available on this server: " + url + " cannot be reached.");
    }
}
