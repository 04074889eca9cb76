package coldfusion.tagext.security;

import coldfusion.runtime.SecurityTable;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.tagext.Tag;

/**
 * cfloginuser: inside cflogin, logs the user in with the given roles.
 */
public class LoginUserTag extends GenericTag {

    private static final long serialVersionUID = 1L;
    private String name;
    private String password;
    private String roles;

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    /** Hands the user to the enclosing cflogin; new credentials there make it issue a new token. */
    public int doStartTag() {
        Tag parent = getParent();
        // Walks all ancestors, so cfloginuser may sit at any depth inside cflogin.
        while (parent != null && !(parent instanceof AuthenticateTag)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            throw new IllegalStateException("The cfloginuser tag must be used inside a cflogin tag.");
        }
        AuthenticateTag login = (AuthenticateTag) parent;
        // Only a changed name or password marks the credentials as updated. Logging the same user
        // in again keeps the current token.
        if (!name.equals(login.getName()) || !password.equals(login.getPassword())) {
            login.setName(name);
            login.setPassword(password);
            login.setCredentialsUpdated(true);
        }
        // The roles are replaced on every call, whether or not the credentials changed.
        login.setRoles(new SecurityTable(name, password, roles));
        return SKIP_BODY;
    }

    public void release() {
        super.release();
        name = null;
        password = null;
        roles = null;
    }
}
