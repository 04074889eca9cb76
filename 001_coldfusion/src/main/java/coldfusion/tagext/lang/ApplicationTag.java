package coldfusion.tagext.lang;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import java.util.Map;

/**
 * This class implements the cfapplication tag.
 */
public final class ApplicationTag extends GenericTag
{
    private static final long serialVersionUID = 1L;
    private boolean clientmanagement;
    private boolean sessionmanagement;
    private String clientstorage;
    private boolean domaincookie = false;
    private double sessiontimeout;
    private boolean sessionTimeoutSet = false;
    private double applicationtimeout = 2;
    private boolean applicationTimeoutSet = false;
    private String name;
    private boolean setclientcookies = true;
    private boolean isSecureJSON = false;
    private boolean serverSideFromValidation = true;
    private boolean secureJSONSet = false; // Whether the secureJSON attribute was set; only then is it passed on as an application setting.
    private String secureJSONPrefix;
    private Object datasource;
    private String wsVersion;
    private Boolean reuseInstance;
    private String exchangeServerVersion;
    private Struct sessioncookie;
    private Struct authcookie;
    private String scriptProtect = null;
    private String loginStorage = "cookie";
    private String compileExtForInclude;
    private boolean strictNumberValidation = true;

    /**
     * Called to set the SetClientCoookies attribute
     *
     * @param bClientCookies enables cfid/cftoken cookies
     */
    public void setSetclientcookies(boolean bClientCookies)
    {
        setclientcookies = bClientCookies;
    }

    /**
     * Called to set the Name attribute
     *
     * @param name name of the application
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Called to set the ClientManagement attribute
     *
     * @param b enables client scope persistence
     */
    public void setClientmanagement(boolean b)
    {
        clientmanagement = b;
    }

    /**
     * Called to set the SetDomainCookies attribute
     *
     * @param bEnableDomainCookie enables domain scope cookies
     */
    public void setSetDomainCookies(boolean bEnableDomainCookie)
    {
        domaincookie = bEnableDomainCookie;
    }

    /**
     * Called to set the ClientStorage attribute
     *
     * @param param cookie, registry, or datasource=
     */
    public void setClientstorage(String param)
    {
        clientstorage = param;
    }

    /**
     * Called to set the SessionManagement attribute
     *
     * @param b enables session scope
     */
    public void setSessionmanagement(boolean b)
    {
        sessionmanagement = b;
    }

    /**
     * Called to set the SessionTimeout attribute
     *
     * @param s session timeout value in days
     */
    public void setSessiontimeout(double s)
    {
        sessiontimeout = s;
        sessionTimeoutSet = true;
    }

    /**
     * Called to set the ApplicationTimeout attribute
     *
     * @param a application timeout value in days
     */
    public void setApplicationtimeout(double a)
    {
        applicationtimeout = a;
        applicationTimeoutSet = true;
    }

    /**
     * Called to set the LoginStorage attribute
     *
     * @param LoginStorage   login storage type
     */
    public void setLoginstorage(String LoginStorage)
    {
        this.loginStorage = LoginStorage;
    }

    /**
     * Called to set the ScriptProtect attribute
     *
     * @param protect  none, true, false, or a comma delim list of tags
     */
    public void setScriptProtect(String protect)
    {
        scriptProtect = protect;
    }

    /**
     * Called to set the secureJSON attribute
     *
     * @param secure
     */
    public void setSecureJSON(boolean secure)
    {
        this.isSecureJSON = secure;
        secureJSONSet = true;
    }

    /**
     * Called to set the wsVersion attribute
     *
     * @param engineVersion
     */
    public void setWsVersion(String engineVersion)
    {
        wsVersion = engineVersion;
    }

    /**
     * A null value leaves the setting unset, and then it is not passed on; any text other than
     * "true" in any case becomes false.
     */
    public void setReuseInstance(String reuseInstance)
    {
        if (null != reuseInstance)
            this.reuseInstance = Boolean.valueOf(reuseInstance);
    }

    public void setExchangeServerVersion(
        String exchangeServerVersion)
    {
        this.exchangeServerVersion = exchangeServerVersion;
    }
    
    public void setServerSideFormValidation(boolean serverSideFormValidation) {
    	this.serverSideFromValidation = serverSideFormValidation;
    }

    /**
     * Called to Prefix string to be used to guard JSON against Hijacking
     *
     * @param prefix String
     */
    public void setSecureJSONPrefix(String prefix)
    {
        this.secureJSONPrefix = prefix;
    }

    /**
     * Datasource name or connection-details handed to extension
     *
     * @param datasource name or connection-details
     */
    public void setDatasource(Object datasource)
    {
        this.datasource = datasource;
    }

    /**
     * Called to set the session cookie settings
     *
     * @param sessioncookie Struct of cookie settings
     */
    public void setSessioncookie(Struct sessioncookie)
    {
    	this.sessioncookie = sessioncookie;
    }

    public void setAuthcookie(Struct authcookie)
    {
    	this.authcookie = authcookie;
    }
    /**
     * Sets a comma-delimited list of file extensions, upper-cased
     * and with duplicates removed.
     */    
    public void setCompileExtForInclude(String compileExtForInclude)
    {
        // A null argument leaves the previous value in place; a blank one is stored as the empty
        // string after trimming.
        if(compileExtForInclude != null)
        {
            compileExtForInclude = compileExtForInclude.trim();
            if(!compileExtForInclude.equals(""))
                compileExtForInclude = Utils.removeDuplicates(compileExtForInclude.toUpperCase(), ",");
            this.compileExtForInclude = compileExtForInclude;
        }
        
    }
    
    /**
     * strictNumberValidation   
     * When this attr is set we go with strict compliance.
     */
    public void setStrictNumberValidation(boolean strictNumberValidation)
    {
        this.strictNumberValidation = strictNumberValidation;
    }
    
    /**
     * Called to connect to the application variable scope and
     * set up the client and session scopes.
     *
     * @return SKIP_BODY always.
     */
    public int doStartTag()
    {
        // A missing name becomes the empty string so the settings map always holds a non-null
        // name.
        if (name == null)
        {
            name = "";
        }

        // Keys are case sensitive here, so they must match exactly what AppHelper reads.
        Map TagSettings = new FastHashtable();
        TagSettings.put("name", name);
        TagSettings.put("clientManagement", clientmanagement);
        TagSettings.put("clientstorage", clientstorage);
        TagSettings.put("setclientcookies", setclientcookies);
        TagSettings.put("sessionmanagement", sessionmanagement);
        TagSettings.put("setdomaincookies", domaincookie);
        TagSettings.put("loginstorage", loginStorage);
        TagSettings.put("scriptprotect", scriptProtect);
        TagSettings.put("compileextforinclude", compileExtForInclude);
        // Stored as the string "true" or "false" under an upper-case key, unlike the Boolean
        // values used for the other flags.
        TagSettings.put("STRICTNUMBERVALIDATION", String.valueOf(strictNumberValidation));

        if (null != wsVersion)
            TagSettings.put("wsversion", wsVersion);

        if(null != reuseInstance)
            TagSettings.put("reuseInstance",reuseInstance);

        if(null != exchangeServerVersion)
            TagSettings.put("exchangeserverversion", exchangeServerVersion);
        
        if (datasource != null)
            TagSettings.put("datasource", datasource);

        // Only a timeout that was explicitly set is passed on, so an absent attribute leaves the
        // helper's own default in place rather than sending zero.
        if (sessionTimeoutSet)
        {
            // The attribute is given in days and stored in seconds; for example 0.5 days becomes
            // 43200. The cast truncates any fraction of a second and overflows int above roughly
            // 24855 days.
            TagSettings.put("sessiontimeout", new Integer((int)(sessiontimeout * 24 * 60 * 60)));
        }

        if (applicationTimeoutSet)
        {
            // Same days-to-seconds conversion as the session timeout; 2 days becomes 172800
            // seconds.
            TagSettings.put("applicationtimeout", new Integer((int)(applicationtimeout * 24 * 60 * 60)));
        }

        // The prefix is forwarded only together with an explicit secureJSON setting; a prefix on
        // its own is ignored.
        if(secureJSONSet)
        {
            TagSettings.put("securejson", isSecureJSON ? Boolean.TRUE : Boolean.FALSE);
            if(secureJSONPrefix != null) {
                TagSettings.put("securejsonprefix",this.secureJSONPrefix);
            }
        }
        TagSettings.put("serverSideFormValidation", serverSideFromValidation ? Boolean.TRUE : Boolean.FALSE);
        TagSettings.put("AUTHCOOKIE",authcookie);
        TagSettings.put("SESSIONCOOKIE",sessioncookie);
        // Application events are turned off before the application is connected.
        fContext.setApplicationEventEnableStatus(false);
        ClientScopeService cs = ServiceFactory.getClientScopeService();
        // Client variables are persisted for this request before a new helper replaces the one
        // held by the context.
        cs.PersistClientVariablesForRequest();
        AppHelper helper = new AppHelper(pageContext,TagSettings, fContext);
        // The helper is registered on the context before connecting, so later steps in this
        // request see the new settings.
        fContext.setAppHelper(helper);
        Scope scope = helper.connectApplication();
        // Settings are applied only when the connected scope is an ApplicationScope; the
        // application path is recorded once, when the scope is first created.
        if (scope instanceof ApplicationScope)
        {
            ApplicationScope appScope = (ApplicationScope)scope;
            
            helper.applyAppSettings(appScope);
            if (appScope.isNew())
            {
                appScope.setApplicationPath(fContext.getPagePath());
            }
        }
        // Client and session scopes are set up after the application is connected and validated,
        // and the URL token is computed from them afterwards.
        helper.ValidateClientAndSession();
        helper.setupClientScope();
        helper.setupSessionScope();
        helper.computeURLToken();
        AppHelper.protectScopes(fContext);
        return SKIP_BODY;
    }   

    public void release()
    {
        super.release();
    }
    public static final class SessionScopeDisabledException extends ExpressionException
    {

    }

    public static final class SessionNotEnabled extends ExpressionException
    {

    }

    public static final class InvalidLoginStorage extends ExpressionException
    {
        public String Storage;

        public InvalidLoginStorage(String inStorage)
        {
            Storage = inStorage;
        }
    }
}
