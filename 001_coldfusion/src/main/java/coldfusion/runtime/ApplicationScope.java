package coldfusion.runtime;

import java.util.Map;

/**
 * The application scope of one named application, with its settings.
 */
public class ApplicationScope extends LocalScope {

    private final String name;
    private Map settingsMap;

    public ApplicationScope(String name, long timeout) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** True when the scope was created by the current request. */
    public boolean isNew() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The path of the page that started the application. */
    public String getApplicationPath() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setApplicationPath(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ApplicationSettings getApplicationSettings() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The application's settings as the cfapplication tag or Application.cfc gave them. */
    public Map getApplicationSettingsMap() {
        return settingsMap;
    }

    void setApplicationSettingsMap(Map map) {
        settingsMap = map;
    }

    public boolean getStoreloginCredentialInSession() {
        throw new UnsupportedOperationException("not written yet");
    }
}
