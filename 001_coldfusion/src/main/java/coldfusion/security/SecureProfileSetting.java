package coldfusion.security;

/**
 * One setting that the secure profile changes.
 */
public class SecureProfileSetting {

    public SecureProfileSetting() {
    }
}
