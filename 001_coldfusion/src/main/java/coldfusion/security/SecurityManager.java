package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rds.Encryptor;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFDummyComponent;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.FunctionPermission;
import coldfusion.runtime.LockManager;
import coldfusion.runtime.MD5;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.servicelayer.ExposedServiceManager;
import coldfusion.sql.DataSourcePermission;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.lang.ModulePermission;
import coldfusion.util.FastHashtable;
import coldfusion.util.FileLock;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.UUIDUtils;
import coldfusion.vfs.VFilePermission;
import coldfusion.wddx.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SerializablePermission;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.PropertyPermission;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.LoggingPermission;

import javax.management.MBeanPermission;
import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.Tag;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.NotificationScope;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

public final class SecurityManager extends ServiceBase implements SecurityService, Observer {    
   
    private static final String HEX = "HEX";
    /* Suffix marking NTLM auth tokens */
    private static final String DIGEST_NTLM = ":DIGEST-NTLM";
    private static final String COMMA = ",";
    private static final String SALT = "salt";
    private static final String ADMIN_USERID_ROOT_SALT = "admin.userid.root.salt";
    private String rootDir;
    public static final String tokenSeparator = "\r";   
    private static Logger logger = CFLogs.SERVER_LOG;
    private ServletContext servletContext;
    // cache specific parameters 
    private static final int AUTH_TIMETOREFRESH = 1200000;
    private static final int AUTH_TOKEN_MAPPING_TIMETOLIVE = 60;
    private static final String AUTH_CACHE_NAME = "authcache";
    private static final String AUTH_TOKEN_MAPPING_CACHE_NAME = "authtokenmappingcache";
    private static final String DISABLE_TOKEN_MAPPING_CACHE_PROPERTY = "coldfusion.security.disabletokenmappingcache";
    private static final String SEP = ":";
    private static final String USERNAME_REGEX = "^[\\p{Alnum}_]{5,20}$";
    
    private final SecureProfileHelper spHelper;
    
    private static ThreadLocal<SecurityState> authenticated = new ThreadLocal<SecurityState> ();

    /**
     * global LockManager instance used to manage lock requests
     */
    private static final LockManager lockManager = LockManager.get();


    public SecurityManager (File file, File password_file, File customRolesFile, String rootDir, SecurityHelper helper, ServletContext servletContext) {      
        this.file = file;
        this.password_file = password_file;
        this.customRolesFile = customRolesFile;
        this.rootDir = rootDir;
        this.helper = helper;
        this.servletContext = servletContext;
        setWatchFile(this.file);
        setWatchFile(password_file);
        setWatchFile(customRolesFile);
        spHelper = new SecureProfileHelper(rootDir);
    }
    private File file;
    private HashMap CompiledCrossSiteScriptPatterns = new HashMap();
    PatternCompiler compiler = new Perl5Compiler();
    private File password_file;
    private File customRolesFile;
    private SecurityHelper helper;
    private ConfigMap config;

    public final Map getContexts() {
        return contexts;
    }
    private ConfigMap contexts;

    public final BasicPolicy getBasicPolicy() {
        return basic_policy;
    }

    public final boolean isJvmSecurityEnabled() {
        return (System.getSecurityManager() != null);
    }

    public final void setSandboxSecurityEnabled(boolean b) {
        authenticateAdmin();
        _sbsEnabled = b;
        config.put("sbs.security.enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public final boolean isSandboxSecurityEnabled() {
        return _sbsEnabled;
    }

    public final void checkPermission(Permission perm) {
        boolean bool = _sbsEnabled && perm != null && isJvmSecurityEnabled();
        if (bool) {
            AccessController.checkPermission(perm);
        }
    }
    private String password;
    private String rdspassword;
    private boolean isEncrypted;
    private String rootSalt;
    private boolean jvmSecurityEnabled = false;
    private boolean _sbsEnabled = false;
    private boolean adminSecurityEnabled = true;
    private boolean isSecureProfile = false;    
    private boolean rdsSecurityEnabled = true;
    private boolean rdsEnabled = true;
    private boolean useSingleRdsPassword = true;
    private final String OLDSEEDVAL = "<OLD_SEED_PLACEHOLDER>";
    private long passwordLastModified = 0;
    private long customRolesLastModified = 0;
    private FastHashtable AuthorizedUsers;
    private String seed;
    private BasicPolicy basic_policy;
    private boolean allowConcurrentAdminLogin = true;
    private boolean adminUserIdRequired = false;
    private String allowedIPList;
    private String allowedAdminIPList;
    private String rootAdminUserId = null;
    private RolesStore rolesStore = new RolesStore();
    private static CacheManager cacheMngr = null;
    private ExposedServiceManager exposedServiceMgr = ExposedServiceManager.getInstance();
    
   
    // Permissions
    // FUNCTIONS
    public static final Permission FILE_EXISTS = new FunctionPermission("fileexists");
    public static final Permission FILE_COPY = new FunctionPermission("filecopy");
    public static final Permission FILE_MOVE = new FunctionPermission("filemove");
    public static final Permission FILE_DELETE = new FunctionPermission("filedelete");
    public static final Permission FILE_OPEN = new FunctionPermission("fileopen");
    public static final Permission FILE_READ = new FunctionPermission("fileread");
    public static final Permission FILE_WRITE = new FunctionPermission("filewrite");
    public static final Permission FILE_UPLOAD = new FunctionPermission("fileupload");
    public static final Permission FILE_UPLOADALL = new FunctionPermission("fileuploadall");
    public static final Permission FILE_SET_ATTRIBUTE = new FunctionPermission("filesetattribute");
    public static final Permission FILE_SET_ACCESSMODE = new FunctionPermission("filesetaccessmode");
    public static final Permission FILE_SET_LASTMODIFIED = new FunctionPermission("filesetlastmodified");
    public static final Permission FILE_GET_INFO = new FunctionPermission("getfileinfo");
    public static final Permission DIR_CREATE = new FunctionPermission("directorycreate");
    public static final Permission DIR_COPY = new FunctionPermission("directorycopy");
    public static final Permission DIR_LIST = new FunctionPermission("directorylist");
    public static final Permission DIR_DELETE = new FunctionPermission("directorydelete");
    public static final Permission DIR_RENAME = new FunctionPermission("directoryrename");
    public static final Permission DIR_EXISTS = new FunctionPermission("directoryexists");
    public static final Permission EXP_PATH = new FunctionPermission("expandpath");
    public static final Permission DIR_FROM_PATH = new FunctionPermission("getdirectoryfrompath");
    public static final Permission FILE_FROM_PATH = new FunctionPermission("getfilefrompath");
    public static final Permission TEMP_DIR = new FunctionPermission("gettempdirectory");
    public static final Permission TEMP_FILE = new FunctionPermission("gettempfile");
    public static final Permission TEMPLATE_PATH = new FunctionPermission("gettemplatepath");
    public static final Permission BASE_TEMPLATE_PATH = new FunctionPermission("getbasetemplatepath");
    public static final Permission SET_PROFILE_STRING = new FunctionPermission("setprofilestring");
    public static final Permission GET_PROFILE_STRING = new FunctionPermission("getprofilestring");
    public static final Permission CREATE_OBJECT = new FunctionPermission("createobject");
    public static final Permission CREATE_COM_OBJECT = new FunctionPermission("createobject(com)");
    public static final Permission CREATE_JAVA_OBJECT = new FunctionPermission("createobject(java)");
    public static final Permission CREATE_WS_OBJECT = new FunctionPermission("createobject(webservice)");
    public static final Permission CREATE_CORBA_OBJECT = new FunctionPermission("createobject(corba)");
    public static final Permission CREATE_DOTNET_OBJECT = new FunctionPermission("createobject(.net)");
    public static final Permission SEND_GATEWAY_MESSAGE = new FunctionPermission("sendgatewaymessage");
    public static final Permission GET_GATEWAY_HELPER = new FunctionPermission("getgatewayhelper");
    public static final Permission GET_PRINTER_INFO = new FunctionPermission("getprinterinfo");
    public static final Permission CREATE_DYNAMICPROXY = new FunctionPermission("createdynamicproxy");
    public static final Permission CACHE_PUT = new FunctionPermission("cacheput");
    public static final Permission CACHE_GET = new FunctionPermission("cacheget");
    public static final Permission CACHE_GET_METADATA = new FunctionPermission("cachegetmetadata");
    public static final Permission CACHE_GET_ALL_IDS = new FunctionPermission("cachegetallids");
    public static final Permission CACHE_REMOVE = new FunctionPermission("cacheremove");
    public static final Permission CACHE_SET_PROPERTIES = new FunctionPermission("cachesetproperties");
    public static final Permission CACHE_GET_PROPERTIES = new FunctionPermission("cachegetproperties");
    public static final Permission CACHE_GET_SESSION = new FunctionPermission("cachegetsession");
    public static final Permission CACHE_REGION_NEW = new FunctionPermission("cacheregionnew");
    public static final Permission CACHE_REGION_EXISTS = new FunctionPermission("cacheregionexists");
    public static final Permission CACHE_EXISTS = new FunctionPermission("cacheidexists");
    public static final Permission CACHE_REMOVE_ALL = new FunctionPermission("cacheremoveall");
    public static final Permission CACHE_REGION_REMOVE = new FunctionPermission("cacheregionremove");
    public static final Permission REMOVE_CACHED_QUERY = new FunctionPermission("removecachedquery");
    public static final Permission GET_SYSTEMFREEMEMORY = new FunctionPermission("getsystemfreememory");
    public static final Permission GET_SYSTEMTOTALMEMORY = new FunctionPermission("getsystemtotalmemory");
    public static final Permission GET_CPUUSAGE_DEFAULT = new FunctionPermission("getcpuusage");
    public static final Permission GET_TOTAL_SPACE = new FunctionPermission("gettotalspace");
    public static final Permission GET_FREE_SPACE = new FunctionPermission("getfreespace");
    public static final Permission GET_PAGE_CONTEXT = new FunctionPermission("getpagecontext");
    static final String CF_ROLES_FILE = "coldfusion/security/roles.properties";
    static final String CF_EXPOSED_SERVICES_FILE = "coldfusion/security/exposedservices.properties";
    public static final String CUSTOM_ROLES_FILE = "customroles.properties";
    // name of resource bundle containing names and description of custom roles
    static final String RB_CUSTOM_ROLES = "customrolenames";
    // built-in role names
    public static final String ROLE_ADMINISTRATOR = "coldfusion.administrator";
    public static final String ROLE_RDS = "coldfusion.rds";
    public static final String ROLE_ADMINAPI = "coldfusion.adminapi";

    static final String DEFAULT_ROOT_ADMIN_USER_ID = "admin";

    private static final int LOGININTERVAL = 60000;

    public final boolean isAdminSecurityEnabled() {
        return adminSecurityEnabled;
    }

    public final boolean isRdsSecurityEnabled() {
        return rdsSecurityEnabled;
    }
    
    public boolean isRdsEnabled() {
        return rdsEnabled;
    }
    
    public final boolean isAdminUserIdRequired() {
        return adminUserIdRequired;
    }

    public final String getRootAdminUserId() {
        return rootAdminUserId;
    }

    public final void setAdminUserIdRequired(boolean b) {
        authenticateAdmin();
        adminUserIdRequired = b;
        config.put("admin.userid.required", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public final List getAllAdminRoles() {
        authenticateAdmin();
        List rolesList = rolesStore.getAllRoles();
        // 'coldfusion.admindefault' is an internal role and is not listed
        rolesList.remove("coldfusion.admindefault");
        return rolesList;
    }
    
    public final Map getAllExposedServices() {
        authenticateAdmin();
        return exposedServiceMgr.getServices();
    }

    public final String getL10NRoleName(String role, String locale) {
        String roleName = null;

        Locale lc = new Locale(locale);

        try {
            roleName = RB.getMessage(this, "rolenames", lc, role, null);
        } catch (MissingResourceException e) {
        }

        if (roleName == null) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(RB_CUSTOM_ROLES, lc);
                if (bundle != null) {
                    roleName = bundle.getString(role);
                }
            } catch (MissingResourceException e) {
            }
        }
        if (roleName == null) {
            roleName = role;
        }
        return roleName;
    }

    public final void setUseSingleRdsPassword(boolean b) {
        authenticateAdmin();
        useSingleRdsPassword = b;
        config.put("rds.security.usesinglerdspassword", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public final boolean getUseSingleRdsPassword() {
        return useSingleRdsPassword;
    }

    public final void setAdminSecurityEnabled(boolean b) {
        authenticateAdmin();
        adminSecurityEnabled = b;
        config.put("admin.security.enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public final void setRdsSecurityEnabled(boolean b) {
        authenticateAdmin();
        rdsSecurityEnabled = b;
        config.put("rds.security.enabled", String.valueOf(b));
    }
    
    public final void setRdsEnabled(boolean b) {
        authenticateAdmin();
        rdsEnabled = b;
        config.put("rds.enabled", String.valueOf(b));
    }

    private void savePasswordFile() {
        boolean isFileLock;
        try {
            RuntimeService runtime = (RuntimeService) ServiceFactory.getRuntimeService();
            isFileLock = runtime.isFileLockEnabled();
        } catch (Exception e) {
            isFileLock = false;
        }

        if (!isFileLock)
            savePasswordFileWithoutLock();
        else
            savePasswordFileWithLock();
    }
    
    private void savePasswordFileWithoutLock() {
        Properties p = new Properties();
        if (isEncrypted) {
            p.put("encrypted", "true");
        } else {
            p.put("encrypted", "false");
        }
        p.put("password", password);
        p.put("rdspassword", rdspassword);
        FileOutputStream passwordOut = null;
        try {
            passwordOut = new FileOutputStream(password_file);
            p.store(passwordOut, null);
        } catch (Exception ex) {
            throw new ServiceRuntimeException(ex);
        } finally {
            if (passwordOut != null) {
                try {
                    passwordOut.close();
                    passwordLastModified = password_file.lastModified();
                } catch (IOException e) {
                }
            }
        }
    }
    
    private void savePasswordFileWithLock() {
        FileLock fileLock = new FileLock(password_file.getParent(), password_file.getName());
        try {
            fileLock.obtain();
            savePasswordFileWithoutLock();
        } catch (Exception e) {
            throw new ServiceRuntimeException(e);
        } finally {
            fileLock.release();
        }
    }

    public final HashMap getCompiledCrossSiteScriptPatterns() {
        return CompiledCrossSiteScriptPatterns;
    }

    public final void setSeed(String seedValue) throws Exception {
        authenticateAdmin();
        PasswordUtils.getInstance().setSeed(seedValue);
    }

    public final void setAdminPassword(String p) {
        authenticateAdmin();
        
        if (isRootAdminUser()) {
            try {
                String storedPassword = getAdminPassword(getRootAdminUserId());
                String hashedPassword = SecurityUtils.hash(SecurityUtils.hash(p, "SHA-1", "", ""), 
                        "SHA-256", "", rootSalt);
                if (!storedPassword.equals(hashedPassword)) {
                    rootSalt = SecurityUtils.generateRandomHashedSalt();
                    password = SecurityUtils.hash(SecurityUtils.hash(p, "SHA-1", "", ""), 
                            "SHA-256", "", rootSalt);
                    //Update file
                    config.put(ADMIN_USERID_ROOT_SALT, rootSalt);                    
                    savePasswordFile();
                }
            } catch(IOException ex) {
                logger.error("Unable to write password file", ex);
            }
        } else {
            AuthorizedUser user = getAuthorizedUser(UserUtils.getAuthUserInternal(), true, false);
            user.password = p;
            setAuthorizedUser(user); //new password is hashed before saving
        }    
    }

    private String getRootAdminPassword() {
        return password;
    }

    private String getAdminPassword(String userId) {
        String adminPassword = null;
        if (userId.equalsIgnoreCase(rootAdminUserId)) {
            adminPassword = getRootAdminPassword();
        } else if (isAuthorizedUser(userId)) {
            AuthorizedUser user = getAuthorizedUser(userId, true, false);
            adminPassword = user.password;
        }
        return adminPassword;
    }
    
    public final void setRdsPassword(String p) {
        authenticateAdmin();
        rdspassword = encryptPassword(p);
        savePasswordFile();
    }    

    public final boolean isRdsPasswordSet() {
        return (rdspassword.length() > 0);
    }

    public final boolean checkAdminPassword(String p) {   
        return checkAdminUserIdPassword(rootAdminUserId, p);
    }

    //internal use only - also accepts the stored hash as given
    private final boolean checkAdminPassword(String p, boolean isInternal) {    
        return checkAdminUserIdPassword(rootAdminUserId, p, isInternal, false);
    }

    public final boolean checkAdminUserIdPassword(String userId, String p) {
        return checkAdminUserIdPassword(userId, p, false, false);
    }
    
    public final boolean checkAdminUserIdPassword(String userId, String p, boolean isHashed) {
        return checkAdminUserIdPassword(userId, p, false, isHashed);
    }

    private final boolean checkAdminUserIdPassword(String userId, String p, 
            boolean isInternal, boolean isHashed) {
        if (!isAdminUserIdRequired()) {
            if (userId == null || userId.equals("") ) {
                userId = rootAdminUserId;
            } else if (!userId.equalsIgnoreCase(rootAdminUserId)){
                return false;
            }
        } 
         return checkUserIdPassword(userId, p, isInternal, isHashed);
    }
    
    public final boolean checkRDSUserIdPassword(String userId, String password) {
        return checkRDSUserIdPassword(userId, password, true);
    }
    
    //checks userId/password, or if root-admin, userId/rdspassword
    public final boolean checkRDSUserIdPassword(String userId, String password,
            boolean validateAdmin) {
        
        if ((userId == null) || (userId.equalsIgnoreCase(rootAdminUserId))) {
            //check password/rdspassword
            boolean isValid = checkRdsPassword(password);
            if (!isValid) {
                try {            
                    String dp = Encryptor.decrypt(password); //password may be Encryptor-encrypted
                    isValid = checkRdsPassword(dp);
                } catch (Exception e) {
                    //not encrypted
                }
            }
            if ((!isValid) && (validateAdmin)) {
                //if root admin password not validated then check it
                isValid = checkAdminPassword(password);
            }
            return isValid;
        } else {
            //check userId/password
            return checkUserIdPassword(userId, password);
        }
    }
    
    private boolean checkUserIdPassword(String userId, String password) {
         return checkUserIdPassword(userId, password, false);
    }
    
    //check salted, hashed password
    private boolean checkUserIdPassword(String userId, String password, boolean isInternal) {
         return checkUserIdPassword(userId, password, isInternal, false);
    }
    
    //check salted, hashed password
    //1) internal: password equal to the stored hash
    //2) password already SHA-1 hashed, salted SHA-256 with user's salt
    //3) plain password: SHA-1, then salted SHA-256 with user's salt
    private boolean checkUserIdPassword(String userId, String password, boolean isInternal, boolean isHashed) {
        if ((password == null) || (userId == null)) {
            return false;
        }
        String storedPassword;
        String salt;
        if (userId.equalsIgnoreCase(rootAdminUserId)) {
            storedPassword = getRootAdminPassword();
            salt = rootSalt;
        } else {
            try {
                AuthorizedUser user = getAuthorizedUser(userId, true, false);
                storedPassword = user.password;
                salt = user.salt;
            } catch (AuthorizedUserNotFound e) {
                return false;
            }
        }
        if (storedPassword == null) {
            return false;
        }
        if (isInternal && (storedPassword.equals(password))) { 
            return true;
        }
        try {
            String hashedPwd = SecurityUtils.hash(password, "SHA-256", "", salt);
            if (storedPassword.equals(hashedPwd)) {
                return true;
            }
            if (isHashed) {
                return false;
            }
            String hashedPassword = SecurityUtils.hash(SecurityUtils.hash(password,
                    "SHA-1", "", ""), "SHA-256", "", salt);
            if (!storedPassword.equals(hashedPassword)) {
                return false;
            }
        } catch(IOException ex) {
            return false;
        }      
        return true;
    }   
       
    public final boolean isAdminUser() {
        String adminHash = getAdminPassword(UserUtils.getAuthUserInternal());
        return UserUtils.isUserInRoleInternal("CFAdmin" + adminHash);
    }
    
    public final boolean isRootAdminUser() {
        return UserUtils.getAuthUserInternal().equals(getRootAdminUserId()) && isAdminUser();
    }
    
    public final boolean checkRdsPassword(String p) {
        if (p == null || p.length() <= 0) {
            return false;
        }
        try {
            return p.equals(decryptPassword(rdspassword));
        } catch (Exception e) {
            return false;
        }        
    }

    private String encryptPassword(String p) {
        if (p != null && p.length() > 0) {            
            return PasswordUtils.encryptPassword(p, seed);            
        } else {
            return p;
        }
    }

    private String decryptPassword(String p) {
        if (p != null && p.length() > 0) {
            return PasswordUtils.decryptPassword(p, seed);
        } else {
            return p;
        }
    }
    
    public final boolean checkAuthorizedUsers(String username, String password) {    
        AuthorizedUser user = getAuthorizedUser(username, true, false);
        String pwd;
        try {
           pwd = SecurityUtils.hash(SecurityUtils.hash(password, "SHA-1", "", ""), "SHA-256", "", user.salt);
        } catch(IOException ex) {
           return false;
        }
        return (user.username.equalsIgnoreCase(username) && user.password.equals(pwd));
    }

    public final Vector getRoles(String adminUserId) {
        AuthorizedUser user = getAuthorizedUser(adminUserId, false, false);
        return user.roles;

    }

    public final FastHashtable getAuthorizedUsers() {
        authenticateAdmin();
        FastHashtable toReturnAuthorizedUsers = null;
        try {
            toReturnAuthorizedUsers = (FastHashtable) AuthorizedUsers.duplicate(null);
        } catch (IllegalAccessException e) {
            return AuthorizedUsers;
        }

        Set<String> usernames = toReturnAuthorizedUsers.keySet();
        if (usernames != null && !usernames.isEmpty()) {
            for (String uname : usernames) {
                Map userDetails = (Map) toReturnAuthorizedUsers.get(uname);
                userDetails.remove("salt");
            }
        }

        return toReturnAuthorizedUsers;
    }

    private final boolean isAuthorizedUser(String username) {
        boolean flag = false;
        if (AuthorizedUsers.containsKey(username)) {
            flag = true;
        }
        return flag;
    }

    public final AuthorizedUser getAuthorizedUser(String username) throws AuthorizedUserNotFound {
        return getAuthorizedUser(username, false, false);
     }

    private final AuthorizedUser getAuthorizedUser(String username, boolean needSalt, 
            boolean detailSandboxes) throws AuthorizedUserNotFound {
        if (AuthorizedUsers.containsKey(username)) {
            AuthorizedUser authUser = new AuthorizedUser((Map) AuthorizedUsers.get(username)
                    , detailSandboxes);
            if (!needSalt) {
                authUser.salt = null;
            }
            return authUser;
        } else {
            throw new AuthorizedUserNotFound(username);
        }
    }
    
    public final AuthorizedUser getAuthorizedUser(String username, boolean detailSandboxes)
            throws AuthorizedUserNotFound {
        if (AuthorizedUsers.containsKey(username)) {
            AuthorizedUser authUser = new AuthorizedUser((Map) AuthorizedUsers.get(username)
                    , detailSandboxes);
            authUser.salt = null;
            return authUser;
        } else {
            throw new AuthorizedUserNotFound(username);
        }
    }

    public final void setAuthorizedUser(AuthorizedUser user) {

        boolean allowAdminAccess = user.roles.contains(ROLE_ADMINISTRATOR);
        boolean allowRDSAccess = user.roles.contains(ROLE_RDS);
        boolean allowAdminAPIAccess = user.roles.contains(ROLE_ADMINAPI);
        setAuthorizedUser(user.username, 
                          user.password, 
                          user.description, 
                          allowAdminAccess, 
                          allowRDSAccess, 
                          allowAdminAPIAccess, 
                          user.enabledds, 
                          user.filepermissions, 
                          user.roles, 
                          user.exposedServices);
    }

    public final void setAuthorizedUser(String username, String password, String description,
            boolean allowAdminAccess, boolean allowRDSAccess, boolean allowAdminAPIAccess,
            Vector enabledDataSources, Vector filePermissions, Vector roles,
            Vector exposedServices) {
        authenticateAdmin();
        try {
            HashMap user = new HashMap();
            //Username validation 
            if (username != null && !username.matches(USERNAME_REGEX)) {
                throw new UsernameValidationException();
            }
            user.put("username", username);
            user.put("description", description);
            user.put("sandboxes", AuthorizedUser.constructSandbox(enabledDataSources,
                    filePermissions));
            user.put("exposedServices", exposedServices);

            if (!allowAdminAccess) {
                roles.remove(ROLE_ADMINISTRATOR);
            } else if (allowAdminAccess && !roles.contains(ROLE_ADMINISTRATOR)) {
                roles.add(ROLE_ADMINISTRATOR);
                allowAdminAPIAccess = true;
            }

            if (!allowRDSAccess) {
                roles.remove(ROLE_RDS);
            } else if (allowRDSAccess && !roles.contains(ROLE_RDS)) {
                roles.add(ROLE_RDS);
            }

            if (!allowAdminAPIAccess) {
                roles.remove(ROLE_ADMINAPI);
            } else if (allowAdminAPIAccess && !roles.contains(ROLE_ADMINAPI)) {
                roles.add(ROLE_ADMINAPI);
            }
            user.put("roles", roles);            
            if (isAuthorizedUser(username)) {
                AuthorizedUser origUser = getAuthorizedUser(username, true, false);
                if (!origUser.password.equals(password)) {
                    String salt = SecurityUtils.generateRandomHashedSalt();
                    origUser.salt = salt;
                    password = SecurityUtils.hash(SecurityUtils.hash(password, 
                            "SHA-1", "", ""), "SHA-256", "", 
                            origUser.salt);
                    origUser.password = password;   
                }
                user.put(SALT, origUser.salt);
                user.put("password", origUser.password);
            } else {
                String salt = SecurityUtils.generateRandomHashedSalt();
                password = SecurityUtils.hash(SecurityUtils.hash(password, "SHA-1",
                        "", ""), "SHA-256", "", salt);
                user.put(SALT, salt);
                user.put("password", password);
            }
            AuthorizedUsers.put(username, user);
            config.put("AuthorizedUsers", AuthorizedUsers);
            store();
        }catch(IOException io){
            throw new ServiceRuntimeException(io);
        }
        catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    public final void deleteAuthorizedUser(String username) {
        authenticateAdmin();
        if (AuthorizedUsers.containsKey(username)) {
            AuthorizedUsers.remove(username);
            try {
                config.put("AuthorizedUsers", AuthorizedUsers);
                store();
            } catch (ServiceException ex) {
                throw new ServiceRuntimeException(ex);
            }
        } else {
            throw new AuthorizedUserNotFound(username);
        }
    }

    public final boolean canAccessPage(String page) {
        boolean canAccess = false;
        if (isRootAdminUser()) {
            canAccess = true;
        } else {
            ArrayList rolesForPage = rolesStore.getRolesAllowedForPage(page);
            if (rolesForPage != null) {
                canAccess = UserUtils.isUserInRoleListInternal(rolesForPage);
            }

            if (!canAccess) {
                ArrayList rolesForPath = rolesStore.getRolesAllowedForPagePath(page);
                if (rolesForPath != null) {
                    canAccess = UserUtils.isUserInRoleListInternal(rolesForPath);
                }
            }
        }

        return canAccess;
    }
    
    public final boolean canAccessAdministrator() {
        return isRootAdminUser()
                || UserUtils.isUserInRoleInternal(ROLE_ADMINISTRATOR);

    }

    public final boolean canAccessRDS() {
        return isRootAdminUser()
                || UserUtils.isUserInRoleInternal(ROLE_RDS);
    }

    public final boolean canAccessRDS(String userId) {
        if (userId.equals(getRootAdminUserId())) {
            return true;
        }
        Vector roles = getAuthorizedUser(userId, false, false).roles;
        return roles.contains("coldfusion.rds");
    }
    
    public void start () throws ServiceException {       
        PasswordUtils.getInstance(rootDir).addObserver(this);
        super.start();
        store();
    }

    public final synchronized void load() throws ServiceException {
        loadSecurity();
        if (isSandboxSecurityEnabled() && (System.getSecurityManager() == null)) {
            try {
                System.setSecurityManager(new java.lang.SecurityManager());
            } catch (Exception ignore) {
            }
        }
        jvmSecurityEnabled = (System.getSecurityManager() != null);
        loadPassword();
        loadRoles();
        loadExposedServices();
        loadAuthCache(rootDir + File.separatorChar + "lib" + File.separatorChar + "auth-ehcache.xml");
        ESAPIUtils.loadESAPIUtils();
    }

    private void loadSecurity() throws ServiceException {
        try {      
            ConfigMap newConfig = (ConfigMap) deserialize (file);
            setSettings(newConfig);            
       } catch (Exception ex){
           throw new ServiceException(ex);
       }   
    }

    private void loadPassword() {
        Properties p = new Properties();
        try {
            p.load(new FileInputStream(password_file));
        } catch (Exception ex) {
            p.put("encrypted", "false");
            p.put("password", "admin");
            p.put("rdspassword", "rds");
        }
        
        try {
            isEncrypted = Boolean.parseBoolean(p.getProperty("encrypted").trim());
            password = p.getProperty("password");
            rdspassword = p.getProperty("rdspassword"); 
            if (!isEncrypted) {
               password = SecurityUtils.hash(password, "SHA-1", "", ""); 
               rdspassword = encryptPassword(rdspassword);

            }
            if (rootSalt == null) {
                // Generate salt for the root user
                rootSalt = SecurityUtils.generateRandomHashedSalt();
                //Update file
                config.put(ADMIN_USERID_ROOT_SALT, rootSalt);                    
                password = SecurityUtils.hash(password, "SHA-256", "", rootSalt);
                // Also mark admin password encrypted and save file
                isEncrypted = true;
                savePasswordFile();
            } else if (!isEncrypted) {
                password = SecurityUtils.hash(password, "SHA-256", "", rootSalt);
                isEncrypted = true;
                savePasswordFile();
            }
        } catch (IOException e) {
            logger.error("Error loading passwords.", e);
            throw new ServiceRuntimeException("Error loading passwords.", e);
        }        
    }

    private void loadRoles() {
        rolesStore.reset();

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream builtInRolesStream = cl.getResourceAsStream(CF_ROLES_FILE);
        try {
            Properties cfRolesProps = new Properties();
            cfRolesProps.load(builtInRolesStream);
            rolesStore.load(cfRolesProps);
        } catch (IOException e) {
            logger.error("Failed to load built-in roles. Login will be possible only by root administrator.", e);
        }

        try {
            InputStream customRolesStream = new FileInputStream(customRolesFile);
            Properties customRolesProps = new Properties();
            customRolesProps.load(customRolesStream);
            rolesStore.load(customRolesProps);
        } catch (FileNotFoundException e1) {
            logger.debug("Custom roles file not found, custom roles not loaded.");
        } catch (IOException e2) {
            logger.error("Error loading custom roles file. Custom admin pages will be accessible" +
                    " only by root administrator.", e2);
        }
        customRolesLastModified = customRolesFile.lastModified();
    }
    
    private void loadExposedServices() {

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream exposedServiceStream = cl.getResourceAsStream(CF_EXPOSED_SERVICES_FILE);
        try {
            Properties exposedServiceProps = new Properties();
            exposedServiceProps.load(exposedServiceStream);
            exposedServiceMgr.load(exposedServiceProps);
        } catch (IOException e) {
            logger.error("Failed to load list of exposed services. No services will be exposed.", e);
        }
    }

    private void loadAuthCache(String authConfigFile) {
        if (cacheMngr == null) {
            Configuration cacheConfig = ConfigurationFactory.parseConfiguration(new File(authConfigFile));
            cacheConfig.setName("AuthCacheManager");
            cacheMngr = new CacheManager(cacheConfig);
            boolean isTokenMappingCacheDisabled = Boolean.getBoolean(DISABLE_TOKEN_MAPPING_CACHE_PROPERTY);

            Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);            
            //token mapping cache can be disabled via system property
            if (!isTokenMappingCacheDisabled && authCache != null) {
                //authtokenmapping Cache startup.
                Cache authTokenMappingCache = cacheMngr.getCache(AUTH_TOKEN_MAPPING_CACHE_NAME);
                if (authTokenMappingCache == null) {
                    //create authtokenmapping cache programmatically based on authcache configuration.
                    CacheConfiguration authMappingCacheConfig = authCache.getCacheConfiguration().clone();
                    authMappingCacheConfig.setTimeToLiveSeconds(AUTH_TOKEN_MAPPING_TIMETOLIVE);
                    authMappingCacheConfig.setEternal(false);
                    authMappingCacheConfig.setName(AUTH_TOKEN_MAPPING_CACHE_NAME);
                    authTokenMappingCache = new Cache(authMappingCacheConfig);
                    cacheMngr.addCache(authTokenMappingCache);
                }

                authTokenMappingCache.getCacheEventNotificationService().registerListener(
                        new AuthMappingCacheEventListener(), NotificationScope.LOCAL);

                /**
                 * Periodically evict expired token mappings.
                 */
               final Cache tokenMappingCache = authTokenMappingCache;
                Runnable AuthOldTokenMappingHandler = new Runnable()
                {
                    public void run()
                    {
                        if(tokenMappingCache != null){
                            tokenMappingCache.evictExpiredElements();                  
                        }
                    }
                };
                
                final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                final ScheduledFuture<?> schedulerHandle = scheduler.scheduleAtFixedRate(
                        AuthOldTokenMappingHandler, 
                        0, 
                        authTokenMappingCache.getCacheConfiguration().getTimeToLiveSeconds(),
                        TimeUnit.SECONDS);
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        try {
                            schedulerHandle.cancel(true);
                            scheduler.shutdownNow();
                        } catch (Exception ex) {
                            // ignored while shutting down
                        }
                    }
                });

            }            
                       
        }
    }

    private Hashtable map2Permissions() {
        StringBuffer buffer = new StringBuffer();
        Hashtable permissionsByKey = new Hashtable();

        Iterator contextIt = contexts.keySet().iterator();
        while (contextIt.hasNext()) {
            String contextName = (String) contextIt.next();
            ConfigMap contextConfig = (ConfigMap) contexts.get(contextName);
            Iterator keyIt = contextConfig.keySet().iterator();
            while (keyIt.hasNext()) {
                String permissionKey = (String)keyIt.next();
                List permissionList = (List) contextConfig.get(permissionKey);
                Permissions permissions = new Permissions();
                permissions.add(new LoggingPermission("control", null));
                permissions.add(new MBeanPermission("*", "getMBeanInfo,getObjectInstance,queryMBeans,queryNames,getAttribute,invoke"));
                if (permissionList.size() != 0) {
                    for (int i = 0; i < permissionList.size(); i++) {
                        ConfigMap map = ConfigMap.toConfigMap(permissionList.get(i));
                        map.init(this, "permission");
                        String name = (String) map.get("class");
                        String target = (String) map.get("target");
                        String action = (String) map.get("action");
                        try {
                            if ("java.net.NetPermission".equals(name)) {
                                permissions.add(new NetPermission(target));
                            } else if ("java.util.PropertyPermission".equals(name)) {
                                permissions.add(new PropertyPermission(target, action));
                            } else if ("java.lang.reflect.ReflectPermission".equals(name)) {
                                permissions.add(new ReflectPermission(target));
                            } else if ("java.lang.RuntimePermission".equals(name)) {
                                permissions.add(new RuntimePermission(target));
                            } else if ("java.security.SecurityPermission".equals(name)) {
                                permissions.add(new SecurityPermission(target));
                            } else if ("java.io.SerializablePermission".equals(name)) {
                                permissions.add(new SerializablePermission(target));
                            } else if ("java.sql.SQLPermission".equals(name)) {
                                permissions.add(new SQLPermission(target));
                            } else if ("java.io.FilePermission".equals(name)) {
                                permissions.add(new FilePermission(target, action));
                            } else if ("coldfusion.vfs.VFilePermission".equals(name)) {
                                permissions.add(new VFilePermission(target, action));
                            } else if ("java.net.SocketPermission".equals(name)) {
                                permissions.add(new SocketPermission(target, action));
                            } else if ("coldfusion.tagext.GenericTagPermission".equals(name))  {
                                permissions.add(new GenericTagPermission(target));
                            } else if ("coldfusion.runtime.FunctionPermission".equals(name))  {
                                permissions.add(new FunctionPermission(target));
                            } else if ("coldfusion.sql.DataSourcePermission".equals(name))  {
                                permissions.add(new DataSourcePermission(target));
                            } else if ("coldfusion.tagext.lang.ModulePermission".equals(name))  {
                                permissions.add(new ModulePermission(target));
                            }
                        } catch (Throwable t) {
                            permissionList.remove(i);
                            i--;
                            buffer.append(t.getLocalizedMessage());
                            buffer.append(' ');
                        }
                    }
                }
                File libDir = new File(rootDir + File.separatorChar + "lib");
                File[] libFiles = libDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        int index = name.lastIndexOf('.');
                        if (index != -1) {
                            String extension = name.substring(index + 1).toLowerCase();
                            return extension.equals("jar") || extension.equals("zip") || extension.equals("dll") || extension.equals("so");
                        }
                        return false;
                    }
                });
                
                for(int i=0; i < libFiles.length; i++) {
                	permissions.add(new FilePermission(libFiles[i].getAbsolutePath(), "read"));
                }
                
                File stubDir = new File(rootDir + File.separatorChar + "stubs");
                permissions.add(new FilePermission(stubDir.getAbsolutePath() + File.separator  + "-", "read"));
                
                File openOfficeDir = new File(rootDir + File.separatorChar + "lib" + File.separator  + "oosdk");
                permissions.add(new FilePermission(openOfficeDir.getAbsolutePath() + File.separator  + "-", "read"));
                
                permissions.add(new FilePermission(rootDir + File.separator + "CustomTags" + File.separator  + "com" + File.separator + "-", "read,execute"));
                
                String cfideDir = servletContext.getRealPath("/CFIDE");
                if (cfideDir != null && !cfideDir.endsWith(File.separator)) {
                    cfideDir += File.separator;
                }
                
                // Air files
                permissions.add(new FilePermission(cfideDir + "AIR" + File.separatorChar + "-", "read"));
                
                // Orm files
                permissions.add(new FilePermission(cfideDir + "orm" + File.separatorChar + "-", "read"));
                
                permissions.add(new FilePermission(cfideDir + "portlets" + File.separatorChar + "-", "read"));
                
                permissions.add(new FilePermission(cfideDir + "services" + File.separatorChar + "-", "read"));
                
                permissions.add(new FilePermission(cfideDir + File.separator + "scripts"  + File.separatorChar + "-", "read"));
                
                String webInfDir = servletContext.getRealPath("/WEB-INF");
                if (webInfDir != null && !webInfDir.endsWith(File.separator)) {
                    webInfDir += File.separator;
                }
                
                //tags
                permissions.add(new FilePermission(webInfDir  + "cftags" + File.separatorChar + '*', "read,execute"));
                permissions.add(new FilePermission(webInfDir + "cftags" + File.separatorChar + "META-INF" + File.separatorChar + "taglib.cftld", "read,execute"));
                
                // dotnet classes
                permissions.add(new FilePermission(webInfDir + "cfclasses" + File.separator +  "dotNetProxy" + File.separator + "-", "read,execute"));
                permissions.add(new FilePermission(webInfDir + "cfclasses" + File.separator  + "dotNetProxy", "read,execute"));
                
                String appClassesDir = rootDir + File.separatorChar + "tmpCache" + File.separatorChar + "appClasses";
                permissions.add(new FilePermission(appClassesDir + File.separatorChar + "-", "read"));
                
                permissions.add(new FilePermission(rootDir + File.separator + "ormindex", "read,write"));
                permissions.add(new FilePermission(rootDir + File.separator + "ormindex" + File.separator + "-", "read,write"));
                
                // localhost sockets always allowed to use random ports
                permissions.add(new SocketPermission("localhost:0", "listen"));
                permissionsByKey.put(permissionKey, permissions);
            }
        }
        if (buffer.length() == 0) {
            return permissionsByKey;
        } else {
            throw new IllegalArgumentException(buffer.toString());
        }
    }

    public synchronized void store() throws ServiceException {
        Hashtable policy_info = map2Permissions();
        if (_sbsEnabled && basic_policy != null) {
            basic_policy.setNewPermissions(policy_info);
        }
        serialize(config, file);
        helper.setSanboxSecuritySwitches(_sbsEnabled);
    }

    public final Map getSettings() {
        authenticateAdmin();
        return config;

    }

    public final void setSettings(Map newConfig) throws ServiceException {
        authenticateAdmin();
        try {
            if (newConfig instanceof ConfigMap) {
                config = (ConfigMap) newConfig;
            } else {
                config = new ConfigMap();
                config.putAll(newConfig);
                config.setConfigMapListener(this);
                store();
            }
            adminSecurityEnabled = ((Boolean) config.get("admin.security.enabled")).booleanValue();
	    String rdauthsenabled = (String) config.get("rds.security.enabled");
            rdsSecurityEnabled = Boolean.valueOf(rdauthsenabled);
	    String rdsenabled = (String) config.get("rds.enabled");
	    rdsEnabled = Boolean.valueOf(rdsenabled);
                       
            if (config.containsKey("rds.security.usesinglerdspassword")) {
                useSingleRdsPassword = ((Boolean) config.get("rds.security.usesinglerdspassword")).booleanValue();
            }
            adminUserIdRequired = (config.containsKey("admin.userid.required") && 
                    ((Boolean) config.get("admin.userid.required")).booleanValue());
            rootAdminUserId = (String) config.get("admin.userid.root");
            if (rootAdminUserId == null) {
                // default value is admin
                rootAdminUserId = DEFAULT_ROOT_ADMIN_USER_ID;
            }

            rootSalt = (String) config.get(ADMIN_USERID_ROOT_SALT);                          

            rootAdminUserId = rootAdminUserId.trim();

            try {
                _sbsEnabled = ((Boolean) config.get("sbs.security.enabled")).booleanValue();
            } catch (NullPointerException e) {
                // key missing from the config
                _sbsEnabled = jvmSecurityEnabled;
            }

            allowedIPList = (String) config.get("allowedIPList");
            if (allowedIPList == null) {
                allowedIPList = "";
            } 
            allowedAdminIPList = (String) config.get("allowedAdminIPList");
            if (allowedAdminIPList == null) {
                allowedAdminIPList = "";
            } 
            
            ConfigMap crossSiteScriptPatterns = (ConfigMap) config.get("CrossSiteScriptPatterns");
            loadCrossSiteScriptPatterns(crossSiteScriptPatterns);
            
            FastHashtable users = (FastHashtable) config.get("AuthorizedUsers");
            AuthorizedUsers = new FastHashtable();

            boolean updateConfigMap = false;
            updateConfigMap = loadUsers(users);

            ConfigMap sandboxes = (ConfigMap) config.get("contexts");
            loadSandboxes(sandboxes);
            config.setConfigMapListener(this);

            if(config.containsKey("allowconcurrentadminlogin")) {
                allowConcurrentAdminLogin = ((Boolean) 
                        config.get("allowconcurrentadminlogin")).booleanValue();
            } else {
                //key missing: store the default value
                config.put("allowconcurrentadminlogin", allowConcurrentAdminLogin ? Boolean.TRUE : Boolean.FALSE);
            }
            if(config.containsKey("secureprofile.enabled")) {
                isSecureProfile = ((Boolean) 
                        config.get("secureprofile.enabled")).booleanValue();
            } else {
                config.put("secureprofile.enabled", isSecureProfile ? Boolean.TRUE : Boolean.FALSE);
            }
            if (updateConfigMap) {
                config.put("AuthorizedUsers", AuthorizedUsers);
                store();
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public void loadSandboxes(ConfigMap sandboxes) {
        contexts = sandboxes;
        contexts.init(this, "appcontexts");
        initMap(contexts, "contexts");
        Hashtable policy_info = map2Permissions();
        if (isSandboxSecurityEnabled()) {
            try {
                if (basic_policy == null) {
                    basic_policy = new BasicPolicy(Policy.getPolicy(), policy_info);
                    Policy.setPolicy(basic_policy);
                } else {
                    basic_policy.setNewPermissions(policy_info);
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(RB.getString(this, "SecurityManager.policyNotSet"), e);
                jvmSecurityEnabled = false;
                _sbsEnabled = false;
            }
        }
        Iterator i = contexts.values().iterator();
        while (i.hasNext()) {
            ((ConfigMap) i.next()).setConfigMapListener(this);
        }
        contexts.setConfigMapListener(this);
    }

    public void setAuthorizedUsers(FastHashtable users) {
        authenticateAdmin();
        boolean updateConfigMap = false;
        try {
            updateConfigMap = loadUsers(users);
            if (updateConfigMap) {
                config.put("AuthorizedUsers", AuthorizedUsers);
                store();
            }
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error(ex);
        }
    }

    public void setCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns){
        authenticateAdmin();
        updateCrossSiteScriptPatterns(crossSiteScriptPatterns);
    }

    private void updateCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns) {
        if (crossSiteScriptPatterns != null ) {
            Iterator itr = crossSiteScriptPatterns.keySet().iterator();
            if (config.get("CrossSiteScriptPatterns") == null) {
                config.put("CrossSiteScriptPatterns", new ConfigMap());
            }
            ConfigMap temp = (ConfigMap) config.get("CrossSiteScriptPatterns");
            while (itr.hasNext()) {
                String item = (String) itr.next();
                try {
                    // case-insensitive pattern
                    Pattern pattern = compiler.compile(item, 1);
                    CompiledCrossSiteScriptPatterns.put(pattern, crossSiteScriptPatterns.get(item));
                    temp.put(item, crossSiteScriptPatterns.get(item));
                } catch (Exception ex) {
                    CFLogs.SERVER_LOG.error(ex);
                }
            }
            config.put("CrossSiteScriptPatterns", temp);
            try {
                store();            
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.error(ex);
            }
     
        }
    }

    private void loadCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns) {
        if (crossSiteScriptPatterns != null ) {
            Iterator itr = crossSiteScriptPatterns.keySet().iterator();
            while (itr.hasNext()) {
                String item = (String) itr.next();
                try {
                    // case-insensitive pattern
                    Pattern pattern = compiler.compile(item, 1);
                    CompiledCrossSiteScriptPatterns.put(pattern, crossSiteScriptPatterns.get(item));
                } catch (Exception ex) {
                    CFLogs.SERVER_LOG.error(ex);
                }
            }
        }
    }

    private boolean loadUsers(FastHashtable users) throws IOException {
        boolean updateConfigMap = false;
        if (users == null) {
            AuthorizedUsers = new FastHashtable();
            return true;
        }

        Set<String> usernames = users.keySet();
        if (usernames != null && !usernames.isEmpty()) {
            for (String uname : usernames) {
                if (!isAuthorizedUser(uname)) {
                    Map userDetails = (Map) users.get(uname);
                    String salt = (String) userDetails.get(SALT);
                    if (salt == null) {
                        salt = SecurityUtils.generateRandomHashedSalt();
                        String pwd = (String) userDetails.get("password");
                        if(pwd != null) {
                            pwd = SecurityUtils.hash(pwd, "SHA-256", "", salt);
                            userDetails.put("password", pwd);
                        }
                        userDetails.put(SALT, salt);
                    }
                    updateConfigMap = true;
                    AuthorizedUsers.put(uname, userDetails);
                }
            }
        } 
        return updateConfigMap;
    }

    public final Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("permission.keys", "class,target,action");
            rb.put("permission.types", "java.lang.String,java.lang.String,java.lang.String");
            rb.put("permission.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");
           
            rb.put("appcontexts.keys", "");
            rb.put("appcontexts.types", "coldfusion.server.ConfigMap");
            rb.put("appcontexts.formats", "coldfusion.server.MapFormatter");
            rb.put("appcontexts.value", "contexts");

            rb.put("contexts.keys", "");
            rb.put("contexts.types", "coldfusion.server.ConfigMap");
            rb.put("contexts.formats", "coldfusion.server.MapFormatter");
            rb.put("contexts.value", "");

            rb.put("CrossSiteScriptPatterns.keys", "");
            rb.put("CrossSiteScriptPatterns.types", "coldfusion.server.ConfigMap");
            rb.put("CrossSiteScriptPatterns.formats", "coldfusion.server.MapFormatter");
            rb.put("CrossSiteScriptPatterns.value", "");

            rb.put("authorizedUsers.keys", "");
            rb.put("authorizedUsers.types", "coldfusion.server.ConfigMap");
            rb.put("authorizedUsers.formats", "coldfusion.server.MapFormatter");
            rb.put("authorizedUsers.value", "");


        }
        return rb;
    }
    private static String slash = File.separator;
    private static String[] admin_pages = {     
        slash + "CFIDE" + slash + "administrator" + slash + "Application.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "security" + slash + "cfadminpassword.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "security" + slash + "userpassword.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "filedialog" + slash + "archivefilebrowser.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "filedialog" + slash + "index.cfm",
        slash + "CFIDE" + slash + "componentutils" + slash + "Application.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setdsn.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "geturldefaults.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "formatjdbcurl.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "getaccessdefaultsfromregistry.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setmsaccessregistry.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setsldatasource.cfm"
    };

    private static String[] adminapi_cfcs = {        
        slash + "CFIDE" + slash + "adminapi" + slash + "administrator.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "base.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "collections.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "datasource.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "debugging.cfc",        
        slash + "CFIDE" + slash + "adminapi" + slash + "eventgateway.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "extensions.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "flex.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "mail.cfc",        
        slash + "CFIDE" + slash + "adminapi" + slash + "office.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "runtime.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "security.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "serverinstance.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "servermonitoring.cfc",
	slash + "CFIDE" + slash + "adminapi" + slash + "scheduler.cfc"
    };
    
    public final String getAdminHash(String adminUserId, Object o) {
        
        if (!(o instanceof NeoPageContext)) {            
            throw new UnauthenticatedCredentialsException();
        }
        Object thePage = ((NeoPageContext) o).getPage();

        Tag pageParent = ((CfJspPage) thePage).parent;

        if (!(thePage instanceof CfJspPage) || (!(pageParent instanceof IncludeTag))) {
            if (!(thePage instanceof CFDummyComponent)) {
                throw new UnauthenticatedCredentialsException();
            } else {
                String pagePath = ((CfJspPage) thePage).getPagePath();
                for (int i = 0; i < adminapi_cfcs.length; i++) {
                    String cfc = adminapi_cfcs[i];
                    if (pagePath.regionMatches(SystemInfo.isWindows(), pagePath.length() -
                            cfc.length(), cfc, 0, cfc.length())) {
                        return getAdminPassword(adminUserId);
                    }
                }
                throw new UnauthenticatedCredentialsException();
            }
        }

        String canonicalLocation = ((IncludeTag) pageParent).getCanonicalLocation();


        for (int i = 0; i < admin_pages.length; i++) {
            String adminPage = admin_pages[i];
            if (canonicalLocation.regionMatches(SystemInfo.isWindows(), canonicalLocation.length() -
                    adminPage.length(), adminPage, 0, adminPage.length())) {
                return getAdminPassword(adminUserId);
            }
        }
        throw new UnauthenticatedCredentialsException();
    }

    public final void authenticateAdmin() {
        
        FusionContext fContext = FusionContext.getCurrent();
        String auth = null;
        if (fContext == null) {
            return;
        }
       
        if (!isAdminSecurityEnabled()) {
            return;
        }
        String disableAuthentication = fContext.getServletContext().getInitParameter(
                "coldfusion.securityservice.disableadminauthentication");
        if (disableAuthentication != null && disableAuthentication.equalsIgnoreCase("true")) {
            return;
        }
        
        Object passwd = fContext.pageContext.findAttribute("cflogin.password");
        Object userid = null;
        boolean isInternal = false;
        if (passwd == null) {            
            boolean authFromSession = false;
            Scope sessionScope = (Scope) fContext.pageContext.findAttribute("session");
            if (sessionScope instanceof SessionScope) {
                auth = (String) sessionScope.get(SecurityScopeTracker.getAppSecureCookieName());
                if (auth != null && !auth.isEmpty()) {
                    authFromSession = true;
                }
            }
            if (auth == null) {                
                auth = SecurityScopeTracker.getSecurityCookie(fContext.pageContext);
            }  
            if (auth == null) {
                passwd = fContext.getSecurePassword();
               
                if (passwd != null) {
                    userid = fContext.getSecureUsername();                    
                } else {                    
                    passwd = fContext.pageContext.findAttribute("j_password");
                    if (passwd != null) {
                        userid = fContext.pageContext.findAttribute("j_username");                        
                    } else {      
                        String basicHeader = fContext.getRequest().getHeader("authorization");
                        if (basicHeader != null) {
                            int index = basicHeader.indexOf(" ");                     
                            if (index != -1) {
                                auth = basicHeader.substring(index + 1);
                                try {
                                    auth = new String(Base64Encoder.decode(auth), "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    auth = new String(Base64Encoder.decode(auth));
                                }                            
                                String tokenSep = ":";
                                index = auth.indexOf(tokenSep);
                                if (index != -1) {
                                    userid = auth.substring(0, index);
                                    passwd = "";
                                    if (index + 1 != auth.length()) {
                                        int secIndex = auth.indexOf(tokenSep, index + 1);
                                        if (secIndex == -1) {
                                            passwd = auth.substring(index + 1);
                                        } else if (secIndex + 1 != auth.length()) {
                                            passwd = auth.substring(index + 1,  secIndex);
                                        }
                                    }
                                }
                            }
                        }       
                    }
                }
            } else {
                SecurityTable tab = null;
                if (authFromSession) {
                    tab = SecurityScopeTracker.getInstance().getSecurity(auth);
                } else {
                    tab = SecurityScopeTracker.getInstance().getSecurity(fContext.pageContext);
                }
                
                if (tab != null) {                    
                    userid = tab.getUserName();
                    passwd = tab.getPassword();                    
                    isInternal = true;
                }
            } 
        }
        if (passwd != null) {
            boolean isAdmin = false;
            if (isAdminUserIdRequired() && userid != null) {
                isAdmin = checkAdminUserIdPassword(userid.toString(), passwd.toString(), isInternal, false);
            } else if (!isAdminUserIdRequired()) {
                isAdmin = checkAdminPassword(passwd.toString(), isInternal);
            }

            if (!isAdmin) {
                try {
                    String decpwd =  Encryptor.decrypt(passwd.toString());
                    boolean valid = isAdminUserIdRequired()
                            ? (userid != null && checkAdminUserIdPassword(userid.toString(), decpwd))
                            : checkAdminPassword(decpwd);
                    if (!valid) {
                        throw new UnauthenticatedCredentialsException();
                    }
                } catch (Exception ex) {
                    throw new UnauthenticatedCredentialsException();
                }
            } 
        } else {
            //fall back to the authenticated state of the current thread
            if (!isAuthenticated()) {                                
               throw new UnauthenticatedCredentialsException(); 
            }
        }

        // free up memory
        userid = null;
        passwd = null;
    }
    
    public final String crossSiteProtectString(String value) {        
        value = value.replace('\u0000', ' ');
        SecurityService securityService = ServiceFactory.getSecurityService();
        Map patterns = securityService.getCompiledCrossSiteScriptPatterns();
        Set patternKeySet = patterns.keySet();
        Iterator patternKeys = patternKeySet.iterator();
        while (patternKeys.hasNext()) {
            Pattern pattern = (Pattern) patternKeys.next();
            value = Util.substitute(new Perl5Matcher(), pattern, new Perl5Substitution((String) patterns.get(pattern), Perl5Substitution.INTERPOLATE_ALL), value, -1);
        }
        return value;
    }

    public final class UnauthenticatedCredentialsException extends SecurityException {
        private static final long serialVersionUID = 1;

        public String getMessage() {
            return RB.getString(this, "UnauthenticatedCredentialsException");
        }
    }

    public final class AuthorizedUserNotFound extends NeoException {
        private static final long serialVersionUID = 1;
        public final String username;

        public AuthorizedUserNotFound(String username) {
            this.username = username;
        }
    }
    
    public final class UsernameValidationException extends NeoException {
      private static final long serialVersionUID = 1;
    }
    public final synchronized void filesModified(List files) {
        Iterator itr = files.iterator();
        while (itr.hasNext()) {
            File modifiedFile = (File) itr.next();
            try {
                String name = modifiedFile.getName();
                if (name.equalsIgnoreCase(file.getName())) {
                    if (modifiedFile.lastModified() > getLastModified()) {
                        loadSecurity();
                    }
                } else if (name.equalsIgnoreCase(password_file.getName())) {
                    if (modifiedFile.lastModified() > passwordLastModified) {
                        loadPassword();
                    }
                } else if (name.equalsIgnoreCase(customRolesFile.getName())) {
                    if (modifiedFile.lastModified() > customRolesLastModified) {
                        loadRoles();
                    }
                }
            } catch (ServiceException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    public String getAllowedIPList() {
        return allowedIPList;
    }
    public void setAllowedIPList(String allowedIP) {
        authenticateAdmin();
        try {           
            allowedIPList = allowedIP;
            config.put("allowedIPList", allowedIPList);
            store();
        } catch (ServiceException ex) {
           throw new ServiceRuntimeException(ex);
        }
    }

    public void update(Observable o, Object arg) {
        String oldSeed = seed;

        if (o instanceof PasswordUtils) {
            if ((arg != null) && (arg instanceof String)) {
                String seedVal = (String) arg;
                if (seedVal != null && seedVal.length() > 0) {
                    seed = seedVal;                    
                    if (oldSeed == null) {                        
                        return;
                    }
                    reEncryptPassword(oldSeed);
                }
            }
        }               
    }
    
    private void reEncryptPassword(String oldSeed) {
        Properties p = new Properties();
        try {
            p.load(new FileInputStream(password_file));
        } catch (Exception ex) {
            p.put("encrypted", "false");
            p.put("password", "admin");
            p.put("rdspassword", "rds");
        }
        p.put("rdspassword", rdspassword);
        p.put("password", password);
        String isenc = p.getProperty("encrypted").trim();
        if ("true".equalsIgnoreCase(isenc)) {
            rdspassword = p.getProperty("rdspassword");
            try {
                rdspassword = PasswordUtils.reEncryptWithNewSeed(rdspassword, oldSeed, seed);
                p.put("rdspassword", rdspassword);
                p.put("encrypted", "true");
                savePasswordFile();
            } catch (Exception e) {
                CFLogs.SECURITY_LOG.error(e);
            }          
        }
    }
    
    public String getRDSHash(String adminUserId, Object o) {
        String rdsHash = getAdminHash(adminUserId, o);
        if (rdsHash != null) {
            rdsHash = encryptPassword(rdsHash);
        }
        return rdsHash;
    }
    
    public boolean isAllowConcurrentAdminLogin() {
        return allowConcurrentAdminLogin;
    }

    public void setAllowConcurrentAdminLogin(boolean allowConcurrentAdminLogin) {
        authenticateAdmin();
        this.allowConcurrentAdminLogin = allowConcurrentAdminLogin;
        config.put("allowconcurrentadminlogin", allowConcurrentAdminLogin ? Boolean.TRUE : Boolean.FALSE);
    }

    private String rotateAuthToken(String username, String appName,
            String password, String oldNonce, String oldAuthToken) {

        String cacheKey = getCacheKey(username, appName);
        if (cacheKey != null) {
            final Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
            if (authCache != null) {
                try {
                    String[] nonceArray;
                    try {
                        //Write lock, as rotating the auth token updates the cache.
                        lockManager.requestNamedLock(cacheKey, false, getLockTimeOut());
                        String noncePwd;
                        //Check in current AUTH cache.
                        Element element = authCache.get(cacheKey);
                        //If username doesn't exist in AUTH cache then stop processing.
                        if ((element == null) || ((noncePwd = (String) element.getObjectValue()) == null))                
                        {
                            return null;
                        }

                        nonceArray = noncePwd != null ? noncePwd.split(COMMA) : null;

                        boolean allowConcurrent = false;
                        //Store all nonce Pwd other then old nonce
                        StringBuilder newNoncePwdList = new StringBuilder("");
                        boolean oldNonceFound = false;
                        if (nonceArray != null && nonceArray.length > 0) {
                            allowConcurrent = true;
                            for (String nonce : nonceArray) {
                                if (!nonce.startsWith(oldNonce)) {
                                    newNoncePwdList.append(nonce).append(COMMA);
                                } else {
                                    //Nonce found lets rotate it.
                                    oldNonceFound = true;
                                }
                            }
                        }
                        //Check in token mapping cache
                        Cache authTokenMappingCache = cacheMngr.getCache(AUTH_TOKEN_MAPPING_CACHE_NAME);
                        if (authTokenMappingCache != null) {
                            element = authTokenMappingCache.get(oldAuthToken);
                            String newAuthToken;
                            if (element != null && (newAuthToken = (String) element.getObjectValue()) != null) {
                                //found old token, so get new token. 
                                SecurityScopeTracker security = SecurityScopeTracker.getInstance();
                                security.copySecurityTableIfAbsent(oldAuthToken, newAuthToken);
                                return newAuthToken;
                            }
                        }

                        if (!oldNonceFound) {
                            //Old nonce is not in the user's cache entry, so no new token.
                            return null;
                        }

                        StringBuilder builder = new StringBuilder();
                        long timeCreated = System.currentTimeMillis();
                        byte[] nonceBytes = SecurityUtils.generateRandom(8);
                        String nonce = MD5.stringify(nonceBytes);

                        builder.append(username).append(tokenSeparator).append(appName).append(tokenSeparator).append(timeCreated).append(tokenSeparator).append(nonce);
                        String newAuthToken = encodeBase64(builder.toString());
                        builder.delete(0, builder.length());
                        String newCacheEntry = createAuthCacheEntry(nonce, password, username);
                        String newNoncePwdStr;
                        if (allowConcurrent) {
                            newNoncePwdStr = newNoncePwdList.append(newCacheEntry).append(COMMA).toString();
                            newNoncePwdList.delete(0, newNoncePwdList.length());
                        } else {
                            newNoncePwdStr = newCacheEntry;
                        }
                        Integer idleTimeOut = getAuthCacheIdleTimeOut();
                        element = new Element(cacheKey, newNoncePwdStr);
                        if (idleTimeOut!= null) {
                            element.setTimeToIdle(idleTimeOut);
                        }
                        //Add new token generated.
                        authCache.put(element);
                        if (authTokenMappingCache != null) {
                            //Also add new mapping also.
                            Element cacheMappingElement = new Element(oldAuthToken, newAuthToken);
                            authTokenMappingCache.put(cacheMappingElement);
                        }

                        SecurityScopeTracker security = SecurityScopeTracker.getInstance();
                        security.copySecurityTableIfAbsent(oldAuthToken, newAuthToken);
                        if(authTokenMappingCache == null){
                            //remove old security table.
                            security.removeSecurity(oldAuthToken);
                        }
                        return newAuthToken;
                    } catch (InterruptedException ex) {
                        CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), ex);
                    }
                } finally {
                    lockManager.releaseNamedLock(cacheKey, false);
                    username = null;
                    password = null;
                }
            }
        }
        return null;
    }

    public String createAuthToken(String username, String appName, String password, boolean isNTLM, boolean allowConcurrent) {
        StringBuilder builder = new StringBuilder();
        String nonce="";
        if (isNTLM) {
            builder.append(UUIDUtils.createUUID(false));
            builder.append(tokenSeparator);
            builder.append(appName);
            builder.append(DIGEST_NTLM);
        } else {
            long timeCreated = System.currentTimeMillis();
            byte[] nonceBytes = SecurityUtils.generateRandom(8);
            nonce = MD5.stringify(nonceBytes);
            builder.append(username);
            builder.append(tokenSeparator);
            builder.append(appName);
            builder.append(tokenSeparator);
            builder.append(timeCreated);
            builder.append(tokenSeparator);
            builder.append(nonce);
            
        }

        String token = builder.toString();

        try {
            token = encodeBase64(token);
            builder.delete(0, builder.length());

            if (!isNTLM) {
                String cacheKey = getCacheKey(username, appName);
                //Password encrypted with the username as seed.
                String newCacheEntry = createAuthCacheEntry(nonce, password, username);
                addUpdateElemToAuthCache(cacheKey, newCacheEntry, allowConcurrent);
            }
        } catch (Exception ex) {
            CFLogs.SECURITY_LOG.error(ex.getMessage());
        }
        username = null;
        password = null;

        return token;
    }

    public String verifyAuth(String authToken) {
        return verifyAuth(authToken, true);
    }

    private String verifyAuth(String authToken, boolean checkMapping) {
        String toReturnAuth = authToken;
        //Check if Authtoken include ":DIGEST-NTLM"
        if (authToken != null && authToken.length() > 0) {
            String appName = null;
            String username = null;
            boolean isNTLM = false;
            String decodedAuthInfo = authToken;
            try {
                decodedAuthInfo = decodeBase64(authToken);  
                isNTLM = decodedAuthInfo.endsWith(SecurityManager.DIGEST_NTLM);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                return toReturnAuth;
            }
            if (!isNTLM) {   
                String[] tokens = decodedAuthInfo.split(SecurityManager.tokenSeparator, 4);
                username = tokens[0];
                appName = tokens[1];
                String timeCreated = tokens[2];              
                String nonce = tokens[3];
                if (timeCreated != null && nonce != null && username != null && appName != null) {
                    String cacheKey = getCacheKey(username, appName);
                    String[] servernoncePwds = getElemFromAuthCache(cacheKey);
                    boolean tokenFound = false;
                    if (servernoncePwds != null && servernoncePwds.length > 0) {
                        for (String servernoncePwd : servernoncePwds) {
                            String servernonce = getNonce(servernoncePwd);
                            if (servernonce != null && nonce.equals(servernonce)) {
                                tokenFound = true;
                              
                                //cache nonce is matching with user nonce
                                long timeC = Long.parseLong(timeCreated);
                                //Need to check nonce creation time is within last 20mins.
                                if (System.currentTimeMillis() - timeC > AUTH_TIMETOREFRESH) {
                                    //Token older than 20mins, so lets rotate and generate new token. 
                                    String password = retrivePassword(servernoncePwd, username);
                                    toReturnAuth = rotateAuthToken(username, appName, password, nonce, authToken);
                                }
                                break;
                            }
                        }                        
                        //cache could not locate the current auth token. Lets 
                        //query from old mapping cache to get new token.
                        if (checkMapping && (!tokenFound)) {
                            String lockKey = cacheKey;
                            toReturnAuth = getElemStrFromAuthMappingCache(lockKey, authToken);
                            if (toReturnAuth != null) {
                                //Call verifyAuth() with recursion off.
                                return verifyAuth(toReturnAuth, false);
                            }
                            //could not locate authtoken in mapping cache also.                      
                        }
                    }
                    if (!tokenFound) {  
                        toReturnAuth = null;
                    }
                }
            }
            username = null;
        }
        return toReturnAuth;
    }

    public String[] parseAuthInfo(String authInfo, String[] usernamepassword) {
        boolean isnonceTimeFine = false;
        String username = null;
        if (authInfo != null && authInfo.length() > 0) {
            String appName = null;
            boolean isNTLM = false;
            try {
                //Decode the authentication key
                authInfo = decodeBase64(authInfo);
                //Check if Authtoken include ":DIGEST-NTLM"
                isNTLM = authInfo.endsWith(SecurityManager.DIGEST_NTLM);
                if (!isNTLM) {
                    String[] tokens = authInfo.split(tokenSeparator, 4);
                    //coldfusion.auth.user
                    //This is the authenticated user(non-null)
                    username = tokens[0];
                    //coldfusion.auth.appname
                    //This is the appname(non-null)
                    appName = tokens[1];
                    String timeCreated = tokens[2];
                    String nonce = tokens[3];
                    if (timeCreated != null && nonce != null && username != null && appName != null) {
                        long timeC = Long.parseLong(timeCreated);
                        if (System.currentTimeMillis() - timeC <= AUTH_TIMETOREFRESH) {
                            //Token still fine, within 20mins of creation. 
                            String[] servernoncePwds = getElemFromAuthCache(getCacheKey(username, appName));
                            if (servernoncePwds != null && servernoncePwds.length > 0) {
                                for (String servernoncePwd : servernoncePwds) {
                                    String servernonce = getNonce(servernoncePwd);
                                    if (servernonce != null && nonce.equals(servernonce)) {
                                        usernamepassword[0] = username;
                                        usernamepassword[1] = retrivePassword(servernoncePwd, username);
                                        isnonceTimeFine = true;
                                        break;
                                    }
                                }
                            }

                        }
                    }
                    if (!isnonceTimeFine) {
                        removeElemFromAuthCache(getCacheKey(username, appName), nonce, "current");
                        username = null;
                        usernamepassword = null;
                    }
                }
            } catch (Exception e) {
                throw new AuthenticationFailedException(e);
            }
        }

        return usernamepassword;
    }

    public void processLogoutAuth(String authInfo, String session) {
        if (authInfo != null && authInfo.length() > 0) {
            //Check if Authtoken include ":DIGEST-NTLM"
            boolean isNTLM = false;
            try {
                authInfo = decodeBase64(authInfo);
                isNTLM = authInfo.endsWith(SecurityManager.DIGEST_NTLM);
                if (!isNTLM) {
                    String[] tokens = authInfo.split(tokenSeparator, 5);
                    //coldfusion.auth.user
                    //This is the authenticated user(non-null)
                    String username = tokens[0];
                    //coldfusion.auth.appname
                    //This is the appname(non-null)
                    String appName = tokens[1];
                    String nonce = tokens[3];
                    if (appName != null && nonce != null && username != null) {
                        removeElemFromAuthCache(getCacheKey(username, appName), nonce, session);
                    }
                }
            } catch (Exception e) {
                CFLogs.SECURITY_LOG.error(e.getMessage());
            }
            String username = null;
        }
    }

    //Check for NTLM token.
    private boolean isDigest(String str) {
        return str.endsWith(DIGEST_NTLM);
    }
    //Base64 Decoding. In case token is not encoded(NTLM), return original.

    private String decodeBase64(String str) {
        if (isDigest(str)) {
            return str;
        }
        String decoded;
        try{
        decoded = new String(Base64Encoder.decode(str), "utf-8");
        }catch (UnsupportedEncodingException e){
          decoded = new String(Base64Encoder.decode(str));
        }
        return decoded;
    }

    //Base64 encoding
    private static String encodeBase64(String str) {
        byte[] bytes;
        try {
            bytes = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }        
        return Base64Encoder.encode(bytes);
    }

    /**
     * Builds the AUTH cache entry ("nonce_encryptedPassword"), shared by
     * token creation and rotation.
     */
    private String createAuthCacheEntry(String nonce, String pwd, String seedval) {
        return nonce + "_" + encryptPassword(pwd, seedval);
    }

    /**
     * Get nonce value from Cache entry, assuming cache entry is generated via createAuthCacheEntry method.
     */
    private String getNonce(String cacheEntry) {
        String nonce = null;
        if(cacheEntry != null && cacheEntry.contains("_")) {
            nonce = cacheEntry.substring(0, cacheEntry.indexOf("_"));            
        }
        return nonce;
    }

    /**
     * Get pwd value from Cache entry, assuming cache entry is generated via createAuthCacheEntry method.
     */
    private String retrivePassword(String cacheEntry, String username) {
        String pwd = null;
        if (cacheEntry != null && cacheEntry.contains("_")) {
            String part = cacheEntry.substring(cacheEntry.indexOf("_") + 1);
            pwd = decryptPassword(part, username); 
        }
        return pwd;
    }

    /**
     * Simple Wrapper around pwd encrypt. It handles null as well ( returns empty)
     */
    private String encryptPassword(String password, String seedval) {
        if (password == null) return "";
        return PasswordUtils.encryptPassword(password, seedval);
    }

    /**
     * Simple Wrapper around pwd decrypt. It handles null as well ( returns empty)
     */
    private String decryptPassword(String password, String seedval) {
        if (password == null) return "";
        return PasswordUtils.decryptPassword(password, seedval);
    }
    
    /**
     * add/update method for AUTH cache operations
     */
    private void addUpdateElemToAuthCache(
            final String cacheKey, final String noncePwd, boolean allowConcurrent) {
        boolean isError = true;
        if (cacheKey != null) {
            Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
            if (authCache != null) {
                String noncePwdToSet = "";               
                Integer idleTimeOut = getAuthCacheIdleTimeOut();
                try {
                    lockManager.requestNamedLock(cacheKey, false, getLockTimeOut());
                    String elementValue; 
                    if (allowConcurrent && (elementValue = getElementValue(cacheKey, authCache)) != null) {
                        noncePwdToSet = elementValue + COMMA + noncePwd;                         
                    } else {
                        noncePwdToSet = noncePwd;
                    }
                    Element element = new Element(cacheKey, noncePwdToSet);
                    if (idleTimeOut != null) {
                        element.setTimeToIdle(idleTimeOut);
                    }
                    authCache.put(element);
                    isError = false;
                } catch (InterruptedException ex) {
                    isError = false;
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), ex);
                } finally {
                    lockManager.releaseNamedLock(cacheKey, false);
                }
            }
        }
        if(isError) {
            CFLogs.SECURITY_LOG.error(RB.getString(this, "AddCacheError"));
        }
    }

    private String getElementValue(String cacheKey, Cache authCache) {
        String elementValue;
        Element element = authCache.get(cacheKey);        
        if (element != null) {                            
            elementValue = (String)element.getObjectValue();
            if (elementValue != null && !elementValue.isEmpty()) {
                 return  elementValue;
            }                            
        }
        return null;
    }


    private Integer getAuthCacheIdleTimeOut() { 
        FusionContext fcontext = FusionContext.getCurrent();
        if (fcontext != null) {
            AppHelper appHelper = fcontext.getAppHelper();
            if (appHelper != null) {
                return appHelper.getSessionTimeout();
            } else {
                return Cast._int(ServiceFactory.getRuntimeService().getSessionTimeout());
            }
        }
        return null;
    }
    
    /**
     * get method for AUTH cache operations
     */
    private String getElemStrFromAuthCache(String cacheKey) {
        String noncePwd = null;      
        boolean isError = true;     
        if (cacheKey != null) {
            Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
            if (authCache != null) {          
                try {
                    lockManager.requestNamedLock(cacheKey, true, getLockTimeOut());
                    Element element = authCache.get(cacheKey);
                    if (element != null) {                  
                        noncePwd =(String)element.getObjectValue();                        
                    }
                    isError = false;
                } catch (InterruptedException ex) {
                    isError = false;
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), ex);
                } finally {
                    lockManager.releaseNamedLock(cacheKey, true);
                }
            }
        }
        if(isError) {
           CFLogs.SECURITY_LOG.info(RB.getString(this, "FetchCacheError"));
        }
        return noncePwd;
    }

    /**
     * get method for AUTH Mapping cache operations
     */    
    private String getElemStrFromAuthMappingCache(String lockKey, String cacheKey) {
        String noncePwd = null;
        boolean isError = true;     
        if (cacheKey != null) {
            Cache authTokenMappingCache = cacheMngr.getCache(AUTH_TOKEN_MAPPING_CACHE_NAME);
            if (authTokenMappingCache != null) {
                try {
                    //write lock for the read/write access.
                    lockManager.requestNamedLock(lockKey, false, getLockTimeOut());
                    Element element = authTokenMappingCache.get(cacheKey);
                    if (element != null) {
                        noncePwd = (String) element.getObjectValue();
                        if (noncePwd != null) {
                            isError = false;
                        }
                    } 
                } catch (InterruptedException ex) {
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), ex);
                } finally {
                    lockManager.releaseNamedLock(lockKey, false);
                }
            }
        }
        if(isError) {
           CFLogs.SECURITY_LOG.info(RB.getString(this, "FetchCacheError"));
        }
        return noncePwd;
    }

    private String[] getElemFromAuthCache(String cacheKey) {
        String[] noncePwdArray = null;
        String noncePwd = getElemStrFromAuthCache(cacheKey);
        if (noncePwd != null) {
            noncePwdArray = noncePwd.split(SecurityManager.COMMA);
        }
        return noncePwdArray;
    }

    /**
     * remove method for AUTH cache operations
     */
    private boolean removeElemFromAuthCache(String cacheKey, String nonce, String session) {
        boolean isError = true;     
        boolean result = false;
        if (cacheKey != null) {
            Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
            if (authCache != null) {
                try {
                    //For now, we only use write locks for both read / write
                    lockManager.requestNamedLock(cacheKey, false, getLockTimeOut());
                    if (session.equalsIgnoreCase("all")) {
                        result = authCache.remove(cacheKey);
                        isError = false;
                    } else {
                        if (nonce == null || (nonce != null && nonce.length() == 0) ) {
                                result = authCache.remove(cacheKey);
                                isError = false;                       
                            CFLogs.SECURITY_LOG.error(RB.getString(this, "IncompleteLogoutInfo"));
                            
                        }
                        Element element = authCache.get(cacheKey);
                        String noncePwdList = "";
                        String newNoncePwdList = "";
                        
                        if (element != null && (noncePwdList = (String) element.getObjectValue()) != null) {
                            String[] noncePwdsArray = noncePwdList.split(COMMA); 
                            if (noncePwdsArray != null && noncePwdsArray.length > 0) {
                                if (session.equalsIgnoreCase("current")) {          
                                    //Logout current session only
                                    for (String noncePwd : noncePwdsArray) {
                                        if (!noncePwd.startsWith(nonce)) {
                                            newNoncePwdList += noncePwd + COMMA;
                                        } else {  
                                            result = true;
                                        }  
                                    } 
                                } else if (session.equalsIgnoreCase("others")){ 
                                    //Log out from all other sessions other than this session
                                    for (String noncePwd : noncePwdsArray) {
                                        if (noncePwd.startsWith(nonce)) {
                                            newNoncePwdList += noncePwd + COMMA;
                                            result = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            authCache.put(new Element(cacheKey, newNoncePwdList));
                            isError = false;
                        } else {
                            authCache.remove(cacheKey);
                            isError = false;
                        }
                    }
                } catch (InterruptedException ex) {
                    isError = false;
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), ex);
                } finally {
                    lockManager.releaseNamedLock(cacheKey, false);
                }
            }
        }
        if(isError) {
           CFLogs.SECURITY_LOG.error(RB.getString(this, "RemoveCacheError"));
        }
        return result;
    }
    
    private String getCacheKey(String userName, String appName) {
        String cacheKey = null;
        if (userName != null && appName != null) {
            cacheKey = userName + SEP + appName;
        }
        return cacheKey;
    }   
    
    private long getLockTimeOut() {
        long requestTimeout = RequestMonitor.getRequestTimeout();
        requestTimeout = requestTimeout == 0L ? 120 : requestTimeout;
        return requestTimeout * 1000;
    }

    public String getAllowedAdminIPList() {
        return allowedAdminIPList;
    }

    public void setAllowedAdminIPList(String allowedIP) {
        authenticateAdmin();
        try {           
            allowedAdminIPList = allowedIP;
            config.put("allowedAdminIPList", allowedAdminIPList);
            store();
        } catch (ServiceException ex) {
           throw new ServiceRuntimeException(ex);
        }
    }
    public final class AuthenticationFailedException extends ApplicationException {
       
        private static final long serialVersionUID = 1;

        public AuthenticationFailedException(Throwable e) {
            CFLogs.SECURITY_LOG.error(RB.getString(this, "MixedCookieFound"));
            CFLogs.SECURITY_LOG.error(e);
        }
    }

    public boolean isSecureProfile()
    {
        return isSecureProfile;
    }

    public void setSecureProfile(boolean flag) {
        authenticateAdmin();
        isSecureProfile = flag;
        config.put("secureprofile.enabled", flag ? Boolean.TRUE
                : Boolean.FALSE);
    }
    
    public void enableSecureProfile() throws ServiceException {
        if(!isSecureProfile) {
            setSecureProfile(true);
            spHelper.enableSecureProfile();
        }
    }
    
    public void disableSecureProfile() throws ServiceException {
        if(isSecureProfile) {
            setSecureProfile(false);
            spHelper.disableSecureProfile();
        }
    }
    
    public Set<SecureProfileSetting> getAllSecureProfileSettings() {
        return spHelper.getAllSecureProfileSettings();
    }
    
    public Array getAllSecureProfileSettingsInArray() {
        return spHelper.getAllSecureProfileSettingsInArray();
    }
    
    public void loadSecureProfileHelper() throws ServiceException {
        spHelper.load();
    }
    
    @Override
    public void setAuthenticated(boolean b, SecurityTable secTab) {
        authenticated.set(new SecurityState(b, secTab));
    }   
    @Override
    public void removeAuthenticated() {
        authenticated.remove();
    }
    
    private boolean isAuthenticated() {
        SecurityState authState = authenticated.get();
        if (authState != null && authState.isAuthenticated()) {
            return true;
        }
        return false;
    }
    
    @Override
    public SecurityTable getSecurityState() {
        SecurityState authState = authenticated.get();
        if (authState != null) {
            return authState.get_secTab();
        }
        return null;
    }
    
    private class SecurityState {
        private boolean isAuthenticated;
        private SecurityTable _secTab;
    
        public SecurityState(boolean isAuthenticated, SecurityTable _secTab) {
            this.isAuthenticated = isAuthenticated;
            this._secTab = _secTab;
        }
    
        public boolean isAuthenticated() {
            return isAuthenticated;
        }
    
        public SecurityTable get_secTab() {
            return _secTab;
        }        
    }

    static class AuthMappingCacheEventListener implements CacheEventListener {

        @Override
        public void notifyElementEvicted(Ehcache cache, Element elementEvicted) {
            removeAuthSecurityTable(elementEvicted);
        }

        @Override
        public void notifyElementExpired(Ehcache cache, Element elementExpired) {
            removeAuthSecurityTable(elementExpired);
        }

        @Override
        public void notifyElementRemoved(Ehcache cache, Element elementRemoved) throws CacheException {
            removeAuthSecurityTable(elementRemoved);
        }

        private void removeAuthSecurityTable(Element element) {
            String oldAuthToken = (String) element.getObjectKey();
            // Mapping is gone, so remove the security table of the old token.
            SecurityScopeTracker.getInstance().removeSecurity(oldAuthToken);
        }

        @Override
        public void notifyElementPut(Ehcache cache, Element elementPut) throws CacheException {

        }

        @Override
        public void notifyElementUpdated(Ehcache cache, Element elementUpdated) throws CacheException {

        }

        @Override
        public void notifyRemoveAll(Ehcache cache) {

        }

        @Override
        public void dispose() {

        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
        
    }
}
