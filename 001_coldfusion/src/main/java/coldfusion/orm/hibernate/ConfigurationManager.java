package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.Cast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the Hibernate configuration of the current application: built at the first use by a
 * request of an application whose settings have this.ormEnabled, kept by application name until
 * ORMReload.
 */
public class ConfigurationManager {

    /**
     * Keys are lower-cased application names, so names that differ only in case share one
     * configuration.
     */
    private static final Map<String, HibernateConfiguration> configurations = new ConcurrentHashMap<String, HibernateConfiguration>();

    /** The current application's configuration, or null when the request runs in no application with ORM enabled. */
    public static HibernateConfiguration getCurrentConfiguration() {
        FusionContext fc = FusionContext.getCurrent();
        String app = fc == null ? null : fc.getApplicationName();
        Object enabled = AppHelper.getApplicationSetting("ormenabled");
        // The settings are read before the cache on every call, so an application that turns ORM
        // off gets null even while a configuration is still cached.
        if (app == null || enabled == null || !Cast._boolean(enabled, false)) {
            return null;
        }
        HibernateConfiguration config = configurations.get(app.toLowerCase());
        if (config == null) {
            // The second lookup under the lock finds a configuration another request built
            // meanwhile, so each application builds only once. The lock is shared by all
            // applications, so one build holds up every other application's first build.
            synchronized (configurations) {
                config = configurations.get(app.toLowerCase());
                if (config == null) {
                    config = build(fc);
                    configurations.put(app.toLowerCase(), config);
                }
            }
        }
        return config;
    }

    /** Drops the current application's configuration: the next use builds it again (ORMReload). */
    public static void reload() {
        FusionContext fc = FusionContext.getCurrent();
        drop(fc == null ? null : fc.getApplicationName());
    }

    private static void drop(String app) {
        HibernateConfiguration old = app == null ? null : configurations.remove(app.toLowerCase());
        if (old != null) {
            old.close();
        }
    }

    /** An application that stops, or whose settings change, loses its configuration (and its session factories close). */
    static {
        EventListeners.addApplicationEventListener(new ApplicationEventListener() {
            public void beforeApplicationStart(ApplicationScope appScope) {
            }

            public void onApplicationStart(ApplicationScope appScope) {
            }

            public void onApplicationChange(ApplicationScope appScope) {
                drop(appScope.getName());
            }

            public void beforeApplicationStop(ApplicationScope appScope) {
            }

            public void onApplicationStop(ApplicationScope appScope) {
                drop(appScope.getName());
            }
        });
    }

    private static HibernateConfiguration build(FusionContext fc) {
        Object ormSettings = AppHelper.getApplicationSetting("ormsettings");
        Object ds = AppHelper.getApplicationSetting("datasource");
        ORMSettings settings = new ORMSettings(ormSettings instanceof Map ? (Map) ormSettings : null, ds == null ? null : ds.toString());
        javax.servlet.ServletContext sc = fc.getServletContext() != null ? fc.getServletContext()
                : fc.pageContext == null ? null : fc.pageContext.getServletContext();
        String root = sc == null ? null : sc.getRealPath("/");
        File appDir = applicationDir(fc, root);
        List<File> dirs = new ArrayList<File>();
        Object location = settings.getCfcLocation();
        // cfclocation is either a list or a comma-separated string. For example, "models,
        // /shared/orm" gives two locations.
        Object[] locations = location instanceof List ? ((List) location).toArray()
                : location == null ? new Object[0] : location.toString().split(",");
        for (Object l : locations) {
            String path = l.toString().trim();
            File f = new File(path);
            // An absolute path is used as is only when it is an existing folder.
            if (!f.isAbsolute() || !f.isDirectory()) {
                // a location is a folder below the web root (/x), else below the application's folder
                f = path.startsWith("/") && root != null ? new File(root, path) : new File(appDir, path);
            }
            dirs.add(f);
        }
        // With no cfclocation, the application's own folder is scanned.
        if (dirs.isEmpty()) {
            dirs.add(appDir);
        }
        return new HibernateConfiguration(settings, dirs, root == null ? null : new File(root));
    }

    /** The folder of the Application.cfc that holds the running page, else the page's folder. */
    private static File applicationDir(FusionContext fc, String root) {
        File page = new File(fc.getPagePath());
        for (File dir = page.getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "Application.cfc").isFile()) {
                return dir;
            }
            // The search stops at the web root. Without a known root, only the page's own folder
            // is checked.
            if (root == null || dir.equals(new File(root).getAbsoluteFile())) {
                break;
            }
        }
        return page.getParentFile();
    }
}
