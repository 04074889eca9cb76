package coldfusion.security;

import coldfusion.runtime.Array;
import coldfusion.server.ServiceException;

import java.util.Set;

/**
 * Switches the server's secure profile on and off.
 */
public class SecureProfileHelper {

    private final String rootDir;

    public SecureProfileHelper(String rootDir) {
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void enableSecureProfile() throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void disableSecureProfile() throws ServiceException {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set<SecureProfileSetting> getAllSecureProfileSettings() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Array getAllSecureProfileSettingsInArray() {
        throw new UnsupportedOperationException("not written yet");
    }
}
