package coldfusion.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The roles and the pages each role may open, loaded from the roles files.
 */
public class RolesStore {

    public RolesStore() {
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void load(Properties roles) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAllRoles() {
        throw new UnsupportedOperationException("not written yet");
    }

    public ArrayList getRolesAllowedForPage(String page) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ArrayList getRolesAllowedForPagePath(String page) {
        throw new UnsupportedOperationException("not written yet");
    }
}
