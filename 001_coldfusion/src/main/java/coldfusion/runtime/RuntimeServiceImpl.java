package coldfusion.runtime;

import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.Utils;

import java.io.File;

/**
 * The runtime service: server-wide runtime settings, read from the server root's
 * lib/neo-runtime.xml (a ConfigMap). A path holding a #name# part is taken from the server root.
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {

    private final File configFile;
    private final String rootDir;
    private ConfigMap settings = new ConfigMap();

    public RuntimeServiceImpl(File configFile, String rootDir) {
        this.configFile = configFile;
        // The root is made absolute once, so getLibDir and resolved paths do not depend on the
        // working directory.
        this.rootDir = new File(rootDir).getAbsolutePath();
        // configFile is registered with ServiceBase's watch.
        setWatchFile(configFile);
    }

    /** The server's default character set for pages, forms and HTTP. */
    public static String getDefaultCharset() {
        RuntimeService service = ServiceFactory.getRuntimeService();
        // UTF-8 is the answer when the registered service is another implementation or
        // defaultCharset is unset.
        if (service instanceof RuntimeServiceImpl) {
            String charset = (String) ((RuntimeServiceImpl) service).settings.get("defaultCharset");
            if (charset != null) {
                return charset;
            }
        }
        return "UTF-8";
    }

    public void load() throws ServiceException {
        // The whole map is replaced. The unboxing getters below need their key loaded, or the cast
        // or unboxing fails.
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getLibDir() {
        // For example, a root of /opt/cf gives /opt/cf/lib.
        return rootDir + File.separator + "lib";
    }

    /** The folder for temporary files, made when missing. */
    public String getTempCacheDirectory() {
        File dir = new File(Utils.getResolvedPath((String) settings.get("tempCacheDirectory"), rootDir));
        // The mkdirs result is not checked, and the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }

    /** Seconds. */
    public Object getSessionTimeout() {
        return settings.get("sessionTimeout");
    }

    public boolean isFileLockEnabled() {
        // The key must be present. The Boolean is unboxed here.
        return ((Boolean) settings.get("fileLock")).booleanValue();
    }

    /** Megabytes. */
    public double getPostSizeLimit() {
        return ((Double) settings.get("postSizeLimit")).doubleValue();
    }

    public int getPostParametersLimit() {
        return ((Integer) settings.get("postParametersLimit")).intValue();
    }

    /** Megabytes. */
    public int getInMemoryFileSystemAppLimit() {
        return ((Integer) settings.get("inMemoryFileSystemAppLimit")).intValue();
    }

    public Boolean isCFInternalCookiesDisableUpdate() {
        // The value stays boxed, so callers get null when the setting is absent.
        return (Boolean) settings.get("cfInternalCookiesDisableUpdate");
    }

    public Boolean isHttpOnlySessionCookie() {
        return (Boolean) settings.get("httpOnlySessionCookie");
    }

    public Boolean isSecureSessionCookie() {
        return (Boolean) settings.get("secureSessionCookie");
    }

    /** Seconds. */
    public Integer getSessionCookieTimeout() {
        return (Integer) settings.get("sessionCookieTimeout");
    }

    public String getSessionCookieDomain() {
        return (String) settings.get("sessionCookieDomain");
    }

    public Boolean getPreserveCaseForSerialize() {
        return (Boolean) settings.get("preserveCaseForSerialize");
    }

    public String getCompileExtForInclude() {
        return (String) settings.get("compileExtForInclude");
    }
}
