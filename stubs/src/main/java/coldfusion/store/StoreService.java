// Stand-in for the cloud-store bridge (coldfusion.store), which can't be had here: access
// control lists and metadata of s3:// objects.
package coldfusion.store;

import java.util.Map;

public class StoreService {
    public static void setAccessControlList(String url, Object acl) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getAccessControlList(String url) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addAccessControlList(String url, Object acl) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setMetadata(String url, Map metaData) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map getMetadata(String url) {
        throw new UnsupportedOperationException("not written yet");
    }
}
